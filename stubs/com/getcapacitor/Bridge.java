// Stand-in for Capacitor's Bridge, the host's side (Capacitor needs a WebView and a web app, and
// can't run here): registers plugins, routes a call by plugin and method name with its options as
// JSON, passes on the app's lifecycle, and hands each plugin event to the host's listener.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONException;

public class Bridge {

    private final Context context;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private BiConsumer<String, JSObject> eventListener;

    public Bridge(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void registerPlugin(Class<? extends Plugin> type) throws ReflectiveOperationException {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    /** Calls pluginName.methodName with options given as JSON; gives back the call with its outcome. */
    public PluginCall call(String pluginName, String methodName, String optionsJson)
            throws JSONException, ReflectiveOperationException {
        PluginCall call = new PluginCall(new JSObject(optionsJson == null ? "{}" : optionsJson));
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        for (Method m : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) method = m;
        }
        if (method == null) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw e;
        }
        return call;
    }

    public void setEventListener(BiConsumer<String, JSObject> listener) {
        eventListener = listener;
    }

    void emit(String eventName, JSObject data) {
        BiConsumer<String, JSObject> l = eventListener;
        if (l != null) l.accept(eventName, data);
    }

    public void onResume() {
        for (Plugin p : plugins.values()) p.handleOnResume();
    }

    public void onPause() {
        for (Plugin p : plugins.values()) p.handleOnPause();
    }

    public void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
    }
}
