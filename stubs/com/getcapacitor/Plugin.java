// Stand-in for Capacitor's Plugin (Capacitor, the host, can't run here): the members that
// WorkoutLivePlugin calls or overrides; the stand-in Bridge creates it and hands itself on.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.emit(eventName, data);
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}
}
