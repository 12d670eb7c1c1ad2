// Stand-in for Capacitor's JSArray (Capacitor, the host, can't run here): the members that
// WorkoutLivePlugin and the stand-in PluginCall call, over org.json.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
