// Stand-in for Capacitor's PluginCall (Capacitor, the host, can't run here): one call's options,
// and its outcome recorded for the host to read.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final JSObject options;
    private boolean resolved;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public JSObject getObject(String name) {
        JSONObject value = options.optJSONObject(name);
        try {
            return value == null ? null : JSObject.fromJSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSArray getArray(String name) {
        JSONArray value = options.optJSONArray(name);
        try {
            return value == null ? null : new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolved = true;
    }

    public void resolve(JSObject data) {
        resolved = true;
        result = data;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    public boolean isResolved() {
        return resolved;
    }

    /** The resolved data, or null for a plain resolve(). */
    public JSObject getResult() {
        return result;
    }

    /** The rejection's message, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
