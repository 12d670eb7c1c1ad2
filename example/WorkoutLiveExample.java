/*
 * Drives WorkoutLivePlugin through a Bridge the way a host app and a user would, from a script of
 * JSON steps, and prints what the Robolectric shadows hold afterwards. run reads the file named by
 * the script system property and, for each non-blank line, calls step and then show. The output
 * for every step is therefore followed by the live notification (id 73110), the rest-end alert
 * (73111) and the next scheduled alarm. The app and bridge fields are set in run and read by the
 * helpers, so step and show only work once run has set them.
 */
package ru.pelvirix.workoutlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the Capacitor host and the person at the phone, under Robolectric: makes a Bridge, registers
 * WorkoutLivePlugin, then runs the script file named by -Dscript, one JSON step a line. Asserts nothing.
 * Run: mvn -q test -Dtest=WorkoutLiveExample -Dscript=example/workout.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutLiveExample {

    private Application app;
    private Bridge bridge;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bridge = new Bridge(app);
        // Prints every event the plugin emits, whatever its name, so taps that reach the app
        // appear in the output.
        bridge.setEventListener((name, data) -> System.out.println("  event " + name + " " + data));
        bridge.registerPlugin(WorkoutLivePlugin.class);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            // Blank lines only space the script out; every other line must be a whole JSON object,
            // or the JSONObject constructor throws and the run stops.
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            step(new JSONObject(line));
            show();
        }
    }

    private void step(JSONObject step) throws Exception {
        // Keys are tested in the order call, tap, alarm. A line with more than one of them runs
        // only the first, and a line with none is treated as an app lifecycle step.
        if (step.has("call")) {
            String method = step.getString("call");
            JSONObject options = step.optJSONObject("options");
            // Missing options go in as null, which Bridge.call turns into an empty object. The
            // returned call then carries either an error message or a result.
            PluginCall call = bridge.call("WorkoutLive", method, options == null ? null : options.toString());
            // A rejection is checked first. A plain resolve() leaves the result null, so only
            // "resolved" is printed.
            System.out.println("  " + method + (call.getErrorMessage() != null
                    ? " rejected: " + call.getErrorMessage()
                    : " resolved" + (call.getResult() == null ? "" : ": " + call.getResult())));
        } else if (step.has("tap")) {
            String title = step.getString("tap");
            // Buttons are looked up on the live notification as it is posted now. Matching is by
            // exact title, and when several titles match, the last one wins.
            Notification live = notification(73110);
            Notification.Action button = null;
            for (int i = 0; live != null && live.actions != null && i < live.actions.length; i++) {
                if (live.actions[i].title.toString().equals(title)) button = live.actions[i];
            }
            // A tap on a button that isn't shown is reported and skipped, so the run goes on.
            if (button == null) {
                System.out.println("  no button \"" + title + "\" is shown");
                return;
            }
            button.actionIntent.send();
            // Sending the PendingIntent queues the broadcast; idling the main looper delivers it,
            // so the engine has reacted before show runs.
            shadowOf(Looper.getMainLooper()).idle();
        } else if (step.has("alarm")) {
            // Only the earliest scheduled alarm is fired.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            if (alarm == null) {
                System.out.println("  no rest-end alarm is set");
                return;
            }
            // The run really waits until the trigger time, clamped at zero for an alarm already
            // due. For example, a trigger 1,500 ms away prints (1500 + 999) / 1000 = 2 s and
            // sleeps 1.5 s.
            long wait = Math.max(0, alarm.triggerAtTime - System.currentTimeMillis());
            System.out.println("  waiting " + (wait + 999) / 1000 + " s for the alarm");
            Thread.sleep(wait);
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            // getString throws when the app key is missing too, so a line with none of the four
            // keys stops the run.
            String lifecycle = step.getString("app");
            if (lifecycle.equals("pause")) bridge.onPause();
            else if (lifecycle.equals("resume")) bridge.onResume();
            else if (lifecycle.equals("destroy")) bridge.onDestroy();
            else System.out.println("  unknown app step " + lifecycle);
        }
    }

    /** What a person sees: the live notification, the rest-end alert and the armed alarm. */
    private void show() {
        Notification live = notification(73110);
        if (live != null) {
            StringBuilder buttons = new StringBuilder();
            for (int i = 0; live.actions != null && i < live.actions.length; i++) {
                buttons.append(" [").append(live.actions[i].title).append(']');
            }
            System.out.println("  live: " + live.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + live.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + live.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " |" + buttons);
            // when is a wall-clock time, and the offset is rounded to whole seconds. A countdown
            // target 44,600 ms ahead prints 45 s; a count-up start in the past prints a negative
            // number.
            if (live.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) {
                long sec = Math.round((live.when - System.currentTimeMillis()) / 1000.0);
                System.out.println(live.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN)
                        ? "  chronometer counts down to " + sec + " s from now"
                        : "  chronometer counts up from " + sec + " s from now");
            }
        }
        Notification alert = notification(73111);
        if (alert != null) {
            System.out.println("  rest-end alert: " + alert.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + alert.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Like step, this looks only at the earliest alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        if (alarm != null) {
            System.out.println("  alarm in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
        }
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }
}
