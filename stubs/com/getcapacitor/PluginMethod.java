// Stand-in for Capacitor's @PluginMethod (Capacitor, the host, can't run here): marks the methods
// that the stand-in Bridge lets a call reach.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
