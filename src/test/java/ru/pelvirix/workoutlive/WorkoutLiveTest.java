/*
 * Tests WorkoutLivePlugin and the engine behind it under Robolectric. Each test drives a fresh
 * Bridge with JSON calls, taps the actions on the posted live notification (id 73110) and fires
 * scheduled alarms. It then checks the notification, the rest-end alert (73111), the alarm, the
 * pending action queue and the stored snapshot. send idles the main looper after each
 * PendingIntent, so broadcasts have been handled before anything is asserted. stored reads the
 * snapshot straight from the workout_live preferences rather than through the plugin.
 */
package ru.pelvirix.workoutlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Each job through a Bridge with WorkoutLivePlugin registered, and taps on what the engine posted. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutLiveTest {

    /**
     * A set without a timer that has a 90 s rest after it, so completing it starts a 90 s rest.
     */
    private static final String SQUAT = "{\"exerciseUid\":\"sq\",\"exerciseName\":\"Присед\",\"setNumber\":1,"
            + "\"setLabel\":\"Подход 1\",\"planText\":\"10 × 60 кг\",\"restAfterSec\":90}";
    /**
     * A timed set with a 45 s plan and no restAfterSec; it serves as the next set, the current set
     * and the last set.
     */
    private static final String PLANK = "{\"exerciseUid\":\"pl\",\"exerciseName\":\"Планка\",\"setNumber\":2,"
            + "\"setLabel\":\"Подход 2\",\"planText\":\"45 с\",\"isTimed\":true,\"planSec\":45}";

    private Application app;
    private Bridge bridge;
    /**
     * Only actionPerformed events are collected, in the order they arrive.
     */
    private final List<JSObject> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // WorkoutLiveEngine keeps these two fields as statics, which outlive a test; resetting
        // them gives each test the same starting state whatever ran before.
        WorkoutLiveEngine.listener = null;
        WorkoutLiveEngine.appInForeground = false;
        app = RuntimeEnvironment.getApplication();
        bridge = new Bridge(app);
        bridge.setEventListener((name, data) -> {
            if (name.equals("actionPerformed")) events.add(data);
        });
        bridge.registerPlugin(WorkoutLivePlugin.class);
    }

    private PluginCall call(String method, String options) throws Exception {
        return bridge.call("WorkoutLive", method, options);
    }

    /** Syncs a snapshot in the given phase and asserts that it was accepted. */
    private void sync(String phase, String current, String queue, Object restEndsAt) throws Exception {
        // trainingKey k1, name Ноги and null start times are fixed. current and queue are spliced
        // in as raw JSON, so "null" gives no current set and "" gives an empty queue. restEndsAt
        // is written as a number or as null.
        String snapshot = "{\"trainingKey\":\"k1\",\"trainingName\":\"Ноги\",\"phase\":\"" + phase
                + "\",\"current\":" + current + ",\"queue\":[" + queue + "],\"workStartedAt\":null,"
                + "\"restStartedAt\":null,\"restEndsAt\":" + restEndsAt + "}";
        // A rejected sync has no result, so this line throws instead of failing the assertion.
        assertTrue(call("sync", "{\"snapshot\":" + snapshot + "}").getResult().getBoolean("accepted"));
    }

    private Notification shown(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String title() {
        return shown(73110).extras.getString(Notification.EXTRA_TITLE);
    }

    private List<String> buttons() {
        List<String> titles = new ArrayList<>();
        Notification n = shown(73110);
        // A notification without actions gives an empty list.
        for (int i = 0; n.actions != null && i < n.actions.length; i++) titles.add(n.actions[i].title.toString());
        return titles;
    }

    /** Taps the button with this title on the live notification that the engine posted. */
    private long tap(String title) throws Exception {
        // The clock is read before the tap. Tests can then bound any time the engine derives from
        // the tap between this value and the clock after it.
        long at = System.currentTimeMillis();
        // A title that isn't shown sends nothing; a missing notification or a null actions array
        // throws.
        for (Notification.Action a : shown(73110).actions) {
            if (a.title.toString().equals(title)) send(a.actionIntent);
        }
        return at;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private void fireAlarm() throws Exception {
        // Fires the earliest alarm directly, without waiting for its time, and throws if none is
        // scheduled.
        send(alarms().peekNextScheduledAlarm().operation);
    }

    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray pending() throws Exception {
        return call("getPending", null).getResult().getJSONArray("actions");
    }

    private JSONObject stored() throws Exception {
        return new JSONObject(app.getSharedPreferences("workout_live", 0).getString("snapshot", null));
    }

    @Test
    public void getCapabilitiesFollowsNotificationPermission() throws Exception {
        JSObject on = call("getCapabilities", null).getResult();
        assertEquals(1, on.getInt("protocol"));
        assertTrue(on.getBoolean("liveActivity") && on.getBoolean("buttons") && on.getBoolean("ownsRestNotification"));
        // With notifications disabled, the live notification and its buttons are reported as
        // unavailable, but ownsRestNotification stays true.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        JSObject off = call("getCapabilities", null).getResult();
        assertFalse(off.getBoolean("liveActivity") || off.getBoolean("buttons"));
        assertTrue(off.getBoolean("ownsRestNotification"));
    }

    @Test
    public void syncShowsTheSet() throws Exception {
        sync("set", SQUAT, PLANK, null);
        assertEquals("Присед", title());
        assertEquals("Подход 1 · 10 × 60 кг", shown(73110).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("✓ Подход выполнен"), buttons());
        // A set phase has no rest, so no alarm is scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void syncWithoutSnapshotIsRejected() throws Exception {
        PluginCall c = call("sync", "{}");
        assertEquals("WorkoutLive: bad snapshot", c.getErrorMessage());
        assertFalse(c.isResolved());
    }

    @Test
    public void endRemovesEverything() throws Exception {
        // Sets up every kind of output before end: a rest with an alarm, a pending adjustRest,
        // and, after pause, the alert posted by the fired alarm. end must remove them all and
        // empty the queue.
        sync("rest", PLANK, "", System.currentTimeMillis() + 60_000);
        tap("+15 с");
        bridge.onPause();
        fireAlarm();
        assertNotNull(shown(73111));
        assertTrue(call("end", null).isResolved());
        assertNull(shown(73110));
        assertNull(shown(73111));
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, pending().length());
    }

    @Test
    public void pendingBlocksSyncUntilAcked() throws Exception {
        sync("set", SQUAT, PLANK, null);
        tap("✓ Подход выполнен");
        tap("+15 с");
        JSONArray actions = pending();
        assertEquals("completeSet", actions.getJSONObject(0).getString("type"));
        assertEquals("adjustRest", actions.getJSONObject(1).getString("type"));
        String first = actions.getJSONObject(0).getString("id");
        String second = actions.getJSONObject(1).getString("id");
        String snapshot = "{\"snapshot\":{\"phase\":\"idle\",\"current\":null}}";
        // While any tap is unacknowledged, sync resolves with accepted false.
        assertFalse(call("sync", snapshot).getResult().getBoolean("accepted"));

        // An ack without ids and an unknown id are both tolerated; only the known id is removed,
        // leaving the second entry.
        call("ackActions", "{}");
        call("ackActions", "{\"ids\":[\"" + first + "\",\"unknown\"]}");
        assertEquals(1, pending().length());
        assertEquals(second, pending().getJSONObject(0).getString("id"));
        assertFalse(call("sync", snapshot).getResult().getBoolean("accepted"));
        call("ackActions", "{\"ids\":[\"" + second + "\"]}");
        // Only once the queue is empty is the same snapshot accepted.
        assertTrue(call("sync", snapshot).getResult().getBoolean("accepted"));
    }

    @Test
    public void completeSetStartsRestBeforeTheNextSet() throws Exception {
        sync("set", SQUAT, PLANK, null);
        long at = tap("✓ Подход выполнен");
        JSONObject entry = pending().getJSONObject(0);
        assertEquals("completeSet", entry.getString("type"));
        assertEquals("sq", entry.getString("exerciseUid"));
        assertEquals(1, entry.getInt("setNumber"));
        JSONObject s = stored();
        assertEquals("rest", s.getString("phase"));
        // The plank moves from the queue to current, leaving the queue empty.
        assertEquals("pl", s.getJSONObject("current").getString("exerciseUid"));
        assertEquals(0, s.getJSONArray("queue").length());
        long endsAt = s.getLong("restEndsAt");
        // The rest ends at the tap time plus the squat's 90 s. A tap read at T gives an end
        // between T + 90,000 and the clock after the tap plus 90,000.
        assertTrue(endsAt >= at + 90_000 && endsAt <= System.currentTimeMillis() + 90_000);
        assertEquals("Отдых · дальше Планка", title());
        assertEquals(List.of("−15 с", "+15 с", "Пропустить"), buttons());
        // The alarm is set exactly at the rest end.
        assertEquals(endsAt, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void completingTheLastSetGoesIdle() throws Exception {
        // PLANK with an empty queue is the last set.
        sync("set", PLANK, "", null);
        tap("✓ Подход выполнен");
        assertEquals("idle", stored().getString("phase"));
        assertEquals("Ноги", title());
        assertEquals("Все подходы отмечены", shown(73110).extras.getString(Notification.EXTRA_TEXT));
        // The idle phase offers no buttons.
        assertEquals(List.of(), buttons());
    }

    @Test
    public void tapForAnEarlierSetIsDropped() throws Exception {
        sync("set", SQUAT, PLANK, null);
        // Broadcasts built by hand, not taken from the notification. One names another exercise
        // and one an earlier setNumber (0 before the current 1); neither may add a pending entry
        // or leave the set phase.
        Intent stale = new Intent(app, WorkoutLiveReceiver.class).setAction(WorkoutLiveEngine.ACTION_COMPLETE_SET);
        app.sendBroadcast(new Intent(stale).putExtra("exerciseUid", "old").putExtra("setNumber", 1));
        app.sendBroadcast(new Intent(stale).putExtra("exerciseUid", "sq").putExtra("setNumber", 0));
        // Delivers both broadcasts before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pending().length());
        assertEquals("set", stored().getString("phase"));
        assertEquals("Присед", title());
    }

    @Test
    public void startWorkCountsDownFromTheTap() throws Exception {
        sync("set", PLANK, "", null);
        // A timed set offers a start button ahead of the done button.
        assertEquals(List.of("▶ Старт", "✓ Подход выполнен"), buttons());
        tap("▶ Старт");
        JSONObject entry = pending().getJSONObject(0);
        assertEquals("startWork", entry.getString("type"));
        long started = stored().getLong("workStartedAt");
        // The stored start time is the same value as the entry's at.
        assertEquals(entry.getLong("at"), started);
        Notification n = shown(73110);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        // The chronometer counts down to the start plus planSec: started + 45 × 1000 ms.
        assertEquals(started + 45_000, n.when);
        // Once work has started, the start button goes away.
        assertEquals(List.of("✓ Подход выполнен"), buttons());
    }

    @Test
    public void adjustRestMovesTheEndButNeverBeforeNow() throws Exception {
        long endsAt = System.currentTimeMillis() + 5_000;
        sync("rest", PLANK, "", endsAt);
        tap("+15 с");
        assertEquals(15, pending().getJSONObject(0).getInt("deltaSec"));
        // The end at T + 5 s moves to T + 20 s, and the alarm moves with it.
        assertEquals(endsAt + 15_000, stored().getLong("restEndsAt"));
        assertEquals(endsAt + 15_000, alarms().peekNextScheduledAlarm().triggerAtTime);
        tap("−15 с");
        // The first −15 s gives T + 5 s; the second gives T − 10 s, which is already past. The end
        // is clamped to the time of that tap, so no alarm remains and the title switches to
        // overtime.
        long at = tap("−15 с");
        // Index 2 is the third tap, the second −15 s.
        assertEquals(-15, pending().getJSONObject(2).getInt("deltaSec"));
        long clamped = stored().getLong("restEndsAt");
        assertTrue(clamped >= at && clamped <= System.currentTimeMillis());
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("Сверх плана · дальше Планка", title());
    }

    @Test
    public void skipRestLandsOnTheNextSet() throws Exception {
        sync("rest", PLANK, "", System.currentTimeMillis() + 60_000);
        // Skipping makes the next set current at once and cancels the alarm.
        tap("Пропустить");
        assertEquals("skipRest", pending().getJSONObject(0).getString("type"));
        assertEquals("set", stored().getString("phase"));
        assertEquals("Планка", title());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void overtimeOffersDoneThatGoesIdleWithoutNextSet() throws Exception {
        // No current set and an end 5 s in the past: overtime with nothing to follow.
        sync("rest", "null", "", System.currentTimeMillis() - 5_000);
        assertEquals("Сверх плана", title());
        // In overtime the chronometer counts up, not down.
        assertFalse(shown(73110).extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(List.of("Готово"), buttons());
        // Готово logs skipRest; with no next set, the phase goes to idle.
        tap("Готово");
        assertEquals("skipRest", pending().getJSONObject(0).getString("type"));
        assertEquals("idle", stored().getString("phase"));
        assertEquals("Все подходы отмечены", shown(73110).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void restEndAlertsOnlyInTheBackground() throws Exception {
        long endsAt = System.currentTimeMillis() + 60_000;
        sync("rest", PLANK, "", endsAt);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(endsAt, alarm.triggerAtTime);
        // The same rest, now past its end, as it stands when the alarm goes off.
        sync("rest", PLANK, "", System.currentTimeMillis() - 1_000);
        // In the foreground a fired alarm posts no alert, and the live notification already shows
        // overtime from the sync.
        send(alarm.operation);
        assertNull(shown(73111));
        assertEquals("Сверх плана · дальше Планка", title());
        // After onPause the same alarm posts the alert naming the next exercise and set number,
        // without adding a pending action.
        bridge.onPause();
        send(alarm.operation);
        Notification alert = shown(73111);
        assertEquals("Отдых по плану прошёл", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Дальше: Планка, подход 2", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, pending().length());
        // After onResume, firing again leaves no alert shown.
        bridge.onResume();
        send(alarm.operation);
        assertNull(shown(73111));
    }

    @Test
    public void tapsReachTheAppAsEventsUntilDestroy() throws Exception {
        sync("set", SQUAT, PLANK, null);
        tap("✓ Подход выполнен");
        // The tap emits one event, and its data equals the pending entry.
        assertEquals(1, events.size());
        assertEquals(pending().getJSONObject(0).toString(), events.get(0).toString());
        // After onDestroy a tap still changes state and is queued, here skipRest for the rest the
        // first tap started, but no event reaches the app.
        bridge.onDestroy();
        tap("Пропустить");
        assertEquals(1, events.size());
        assertEquals("skipRest", pending().getJSONObject(1).getString("type"));
    }
}
