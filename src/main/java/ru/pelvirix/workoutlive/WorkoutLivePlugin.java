/*
 * Capacitor bridge between the web app and WorkoutLiveEngine. load installs a listener that
 * forwards each new journal entry as an "actionPerformed" event, and the lifecycle hooks keep the
 * engine's foreground flag current. The app reconciles by calling getPending, applying the actions
 * and calling ackActions; until the journal is empty, sync resolves with accepted false and leaves
 * the stored snapshot untouched. end clears both the snapshot and the journal.
 */
package ru.pelvirix.workoutlive;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(name = "WorkoutLive")
public class WorkoutLivePlugin extends Plugin {

    private static final int PROTOCOL = 1;

    @Override
    public void load() {
        WorkoutLiveEngine.appInForeground = true;
        WorkoutLiveEngine.listener = action -> {
            try {
                notifyListeners("actionPerformed", JSObject.fromJSONObject(action));
            } catch (JSONException ignored) {
            }
        };
    }

    @Override
    protected void handleOnResume() {
        WorkoutLiveEngine.appInForeground = true;
    }

    @Override
    protected void handleOnPause() {
        WorkoutLiveEngine.appInForeground = false;
    }

    @Override
    protected void handleOnDestroy() {
        WorkoutLiveEngine.appInForeground = false;
        WorkoutLiveEngine.listener = null;
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Both reported features depend only on whether the user allows notifications.
        boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        JSObject result = new JSObject();
        result.put("protocol", PROTOCOL);
        result.put("liveActivity", enabled);
        result.put("buttons", enabled);
        result.put("ownsRestNotification", true);
        call.resolve(result);
    }

    @PluginMethod
    public void sync(PluginCall call) {
        JSObject snapshot = call.getObject("snapshot");
        if (snapshot == null) {
            call.reject("WorkoutLive: bad snapshot");
            return;
        }
        JSObject result = new JSObject();
        // accepted false tells the app to fetch and acknowledge the pending actions before sending
        // its snapshot again.
        if (WorkoutLiveEngine.hasPendingActions(getContext())) {
            // Есть неподтверждённые действия — snapshot не принимаем.
            result.put("accepted", false);
            call.resolve(result);
            return;
        }
        WorkoutLiveEngine.sync(getContext(), snapshot);
        result.put("accepted", true);
        call.resolve(result);
    }

    @PluginMethod
    public void end(PluginCall call) {
        WorkoutLiveEngine.end(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getPending(PluginCall call) {
        JSONArray actions = WorkoutLiveEngine.pendingActions(getContext());
        JSObject result = new JSObject();
        try {
            // The journal is copied into a JSArray through its string form; if that parse fails,
            // an empty list is returned.
            result.put("actions", new JSArray(actions.toString()));
        } catch (JSONException e) {
            result.put("actions", new JSArray());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void ackActions(PluginCall call) {
        JSONArray ids = call.getArray("ids");
        // Missing ids count as an empty list, which removes nothing.
        WorkoutLiveEngine.ackActions(getContext(), ids == null ? new JSONArray() : ids);
        call.resolve();
    }
}
