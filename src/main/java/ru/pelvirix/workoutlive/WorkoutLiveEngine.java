/*
 * Keeps a running workout as a JSON snapshot in shared preferences and shows it as an ongoing
 * notification whose buttons broadcast back into handle. Each button tap advances the snapshot
 * locally (complete a set, start a timed set, adjust or skip rest) and appends an entry with a
 * random id to a journal stored beside it. The app reads that journal and acknowledges entries by
 * id, and hasPendingActions lets the caller refuse the app's own snapshot until then. Every render
 * re-arms one alarm for the end of rest, which re-renders and, if the app is in the background,
 * posts a separate alert. The non-private entry points are synchronized on the class, so snapshot
 * and journal reads and writes don't interleave.
 */
package ru.pelvirix.workoutlive;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkoutLiveEngine {

    private static final String PREFS         = "workout_live";
    private static final String KEY_SNAPSHOT  = "snapshot";
    private static final String KEY_JOURNAL   = "journal";
    private static final String CHANNEL_LIVE  = "workout_training";
    private static final String CHANNEL_REST_END = "workout_rest_end";
    /**
     * The ongoing notification and the rest-end alert use fixed ids, so each new post replaces the
     * previous one in place.
     */
    private static final int    NOTIFICATION_LIVE = 73110;
    private static final int    NOTIFICATION_REST_END = 73111;

    static final String ACTION_COMPLETE_SET = "ru.pelvirix.workoutlive.COMPLETE_SET";
    static final String ACTION_START_WORK   = "ru.pelvirix.workoutlive.START_WORK";
    static final String ACTION_ADJUST_REST  = "ru.pelvirix.workoutlive.ADJUST_REST";
    static final String ACTION_SKIP_REST    = "ru.pelvirix.workoutlive.SKIP_REST";
    static final String ACTION_REST_END     = "ru.pelvirix.workoutlive.REST_END";

    // Наблюдатель плагина; действия в любом случае сохраняются в журнале.
    interface Listener { void onAction(JSONObject action); }
    /**
     * handle reads this once into a local before calling it, so the plugin clearing it at the same
     * moment can't cause a null call.
     */
    static volatile Listener listener;
    /**
     * Written by the plugin's lifecycle hooks and read only by onRestEnd, to decide whether the
     * separate alert is shown.
     */
    static volatile boolean appInForeground;

    private WorkoutLiveEngine() {}

    // Непустой журнал означает, что snapshot из приложения перезаписывать нельзя.
    static synchronized boolean hasPendingActions(Context ctx) {
        return loadJournal(ctx).length() > 0;
    }

    /**
     * loadJournal parses a new array from storage on each call, so a caller changing the result
     * does not change what is stored.
     */
    static synchronized JSONArray pendingActions(Context ctx) {
        return loadJournal(ctx);
    }

    /**
     * Rebuilds the journal and keeps only entries whose id is not listed. Example: journal [a, b,
     * c] with ids [b] leaves [a, c]. Unknown ids are ignored, and elements that are not objects
     * are dropped.
     */
    static synchronized void ackActions(Context ctx, JSONArray ids) {
        JSONArray journal = loadJournal(ctx);
        JSONArray left = new JSONArray();
        for (int i = 0; i < journal.length(); i++) {
            JSONObject item = journal.optJSONObject(i);
            if (item == null) continue;
            if (!contains(ids, item.optString("id"))) left.put(item);
        }
        prefs(ctx).edit().putString(KEY_JOURNAL, left.toString()).apply();
    }

    /**
     * Stores and renders the snapshot unconditionally; checking hasPendingActions first is the
     * caller's job.
     */
    static synchronized void sync(Context ctx, JSONObject snapshot) {
        prefs(ctx).edit().putString(KEY_SNAPSHOT, snapshot.toString()).apply();
        render(ctx, snapshot);
    }

    static synchronized void end(Context ctx) {
        // The journal is dropped together with the snapshot, so unacknowledged actions are lost,
        // and later taps find no snapshot and do nothing.
        prefs(ctx).edit().remove(KEY_SNAPSHOT).remove(KEY_JOURNAL).apply();
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_LIVE);
        cancelRestEnd(ctx);
    }

    // Действия из уведомления: обновляет snapshot и дописывает запись в журнал.
    static synchronized void handle(Context ctx, Intent intent) {
        String action = intent.getAction();
        // The rest-end alarm is handled before the snapshot is loaded and never writes a journal
        // entry.
        if (ACTION_REST_END.equals(action)) {
            onRestEnd(ctx);
            return;
        }

        JSONObject snapshot = loadSnapshot(ctx);
        if (snapshot == null) return; // тренировку уже закрыли

        // One timestamp serves both the entry's "at" and the snapshot's rest and work times, so
        // they agree exactly.
        long now = System.currentTimeMillis();
        JSONObject entry = new JSONObject();
        try {
            // This id is what ackActions later matches against.
            entry.put("id", UUID.randomUUID().toString());
            entry.put("at", now);
            entry.put("trainingKey", snapshot.optString("trainingKey"));

            String phase = snapshot.optString("phase");
            JSONObject current = snapshot.optJSONObject("current");

            if (ACTION_COMPLETE_SET.equals(action)) {
                // The tap counts only if the button's exerciseUid and setNumber match the current
                // set, so a second tap after the set has advanced can't complete the next one. Any
                // early return inside the try writes nothing and does not re-render.
                if (!"set".equals(phase) || current == null || !isSameSet(current, intent)) return;
                entry.put("type", "completeSet");
                entry.put("exerciseUid", current.optString("exerciseUid"));
                entry.put("setNumber", current.optInt("setNumber"));

                // The next set starts without a work start time, so a timed set shows its Start
                // button again.
                snapshot.put("workStartedAt", JSONObject.NULL);
                // Pops the head of the queue into current; a missing or empty queue leaves current
                // null. The removal changes the queue inside the snapshot, so the saved snapshot
                // no longer contains it.
                JSONArray queue = snapshot.optJSONArray("queue");
                JSONObject next = queue != null && queue.length() > 0 ? queue.optJSONObject(0) : null;
                if (queue != null && queue.length() > 0) queue.remove(0);
                snapshot.put("current", next == null ? JSONObject.NULL : next);

                // Rest is taken from the finished set, not the next one. Example: restAfterSec 90
                // at time T gives phase rest, restEndsAt T + 90000. After the last set there is no
                // rest and the phase becomes idle.
                int rest = current.optInt("restAfterSec", 0);
                if (rest > 0 && next != null) {
                    snapshot.put("phase", "rest");
                    snapshot.put("restStartedAt", now);
                    snapshot.put("restEndsAt", now + rest * 1000L);
                } else {
                    snapshot.put("phase", next == null ? "idle" : "set");
                    snapshot.put("restStartedAt", JSONObject.NULL);
                    snapshot.put("restEndsAt", JSONObject.NULL);
                }
            } else if (ACTION_START_WORK.equals(action)) {
                // A tap after work has already started is ignored, so the timer is not reset.
                if (!"set".equals(phase) || current == null || !isSameSet(current, intent)
                        || !snapshot.isNull("workStartedAt")) return;
                entry.put("type", "startWork");
                entry.put("exerciseUid", current.optString("exerciseUid"));
                entry.put("setNumber", current.optInt("setNumber"));
                // The stored start is the tap. With planSec 30 the countdown therefore ends at
                // now + 30 s.
                snapshot.put("workStartedAt", now);
            } else if (ACTION_ADJUST_REST.equals(action)) {
                if (!"rest".equals(phase) || snapshot.isNull("restEndsAt")) return;
                // A missing extra gives 0, and the entry is still journaled with deltaSec 0.
                int deltaSec = intent.getIntExtra("deltaSec", 0);
                entry.put("type", "adjustRest");
                entry.put("deltaSec", deltaSec);
                // The new end is clamped to now. Example: 10 s left and deltaSec −15 gives now −
                // 5000, stored as now, so rest ends at once and the next render shows overtime.
                long end = snapshot.optLong("restEndsAt") + deltaSec * 1000L;
                snapshot.put("restEndsAt", Math.max(now, end));
            } else if (ACTION_SKIP_REST.equals(action)) {
                // Unlike adjusting, skipping does not need restEndsAt, and it moves to set or idle
                // depending on whether a current set remains.
                if (!"rest".equals(phase)) return;
                entry.put("type", "skipRest");
                snapshot.put("phase", snapshot.isNull("current") ? "idle" : "set");
                snapshot.put("restStartedAt", JSONObject.NULL);
                snapshot.put("restEndsAt", JSONObject.NULL);
                snapshot.put("workStartedAt", JSONObject.NULL);
            } else {
                return;
            }
        } catch (JSONException ignored) {
            return;
        }

        // Journal and snapshot go into one editor commit, so they are stored together.
        JSONArray journal = loadJournal(ctx);
        journal.put(entry);
        prefs(ctx).edit().putString(KEY_JOURNAL, journal.toString())
                .putString(KEY_SNAPSHOT, snapshot.toString()).apply();

        render(ctx, snapshot);

        // Listeners are told only after storing; the entry stays in the journal until
        // acknowledged, whether or not anyone is listening.
        Listener l = listener;
        if (l != null) l.onAction(entry);
    }

    // Срабатывает по будильнику конца отдыха. Отдельное уведомление показываем
    // только если приложение не на экране.
    private static void onRestEnd(Context ctx) {
        JSONObject snapshot = loadSnapshot(ctx);
        // The alarm is ignored if rest was skipped, or the workout ended, before it fired.
        if (snapshot == null || !"rest".equals(snapshot.optString("phase"))) return;
        // Пересобираем Live-уведомление: отдых теперь идёт сверх плана.
        render(ctx, snapshot);
        // In the foreground only the re-render above happens.
        if (appInForeground) return;

        ensureChannels(ctx);
        // After a completed set, current already holds the set that follows the rest.
        JSONObject next = snapshot.optJSONObject("current");
        String text = next != null
                ? "Дальше: " + next.optString("exerciseName") + ", " + next.optString("setLabel").toLowerCase()
                : "Можно начинать следующий подход";

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_REST_END)
                .setSmallIcon(smallIcon(ctx))
                .setContentTitle("Отдых по плану прошёл")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                // уведомление само исчезает через минуту
                .setTimeoutAfter(60_000)
                .setContentIntent(openApp(ctx));

        // The render above ran cancelRestEnd, which removes any earlier alert, before this one is
        // posted.
        notify(ctx, NOTIFICATION_REST_END, b);
    }

    // MARK: - Notification render

    private static void render(Context ctx, JSONObject snapshot) {
        ensureChannels(ctx);
        // scheduleRestEnd starts with cancelRestEnd, so every render (any tap or sync) also
        // removes a visible rest-end alert and cancels the pending alarm before re-arming it.
        scheduleRestEnd(ctx, snapshot);

        String phase = snapshot.optString("phase");
        JSONObject current = snapshot.optJSONObject("current");

        // Ongoing, silent and only-alert-once, so the frequent re-posts under one id update in
        // place without sound.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_LIVE)
                .setSmallIcon(smallIcon(ctx))
                .setSubText(snapshot.optString("trainingName"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openApp(ctx));

        if ("rest".equals(phase) && !snapshot.isNull("restEndsAt")) {
            long endsAt = snapshot.optLong("restEndsAt");
            // Плановое время отдыха уже вышло.
            boolean overtime = endsAt <= System.currentTimeMillis();
            String title = overtime ? "Сверх плана" : "Отдых";
            b.setContentTitle(current != null ? title + " · дальше " + current.optString("exerciseName") : title)
                    .setContentText(current != null ? joinSet(current) : "Можно начинать следующий подход")
                    // Системный хронометр отсчитывает время сам, от конца отдыха.
                    .setUsesChronometer(true)
                    .setShowWhen(true)
                    .setWhen(endsAt);
            if (overtime) {
                b.setChronometerCountDown(false);
                // In overtime only one button remains, and it sends the skip action.
                b.addAction(0, "Готово", broadcast(ctx, ACTION_SKIP_REST, 0));
            } else {
                b.setChronometerCountDown(true);
                b.addAction(0, "−15 с", broadcast(ctx, ACTION_ADJUST_REST, -15));
                b.addAction(0, "+15 с", broadcast(ctx, ACTION_ADJUST_REST, 15));
                b.addAction(0, "Пропустить", broadcast(ctx, ACTION_SKIP_REST, 0));
            }
        } else if (current != null) {
            b.setContentTitle(current.optString("exerciseName"))
                    .setContentText(joinSet(current));
            boolean isTimed = current.optBoolean("isTimed", false);
            if (isTimed && !snapshot.isNull("workStartedAt")) {
                long startedAt = snapshot.optLong("workStartedAt");
                int planSec = current.optInt("planSec", 0);
                b.setUsesChronometer(true).setShowWhen(true);
                // With a plan the chronometer counts down to start + planSec; without one it
                // counts up from the start.
                if (planSec > 0) {
                    b.setChronometerCountDown(true).setWhen(startedAt + planSec * 1000L);
                } else {
                    b.setWhen(startedAt);
                }
            } else {
                b.setShowWhen(false);
            }
            // Start is offered only for a timed set that has not been started; Complete is always
            // offered.
            if (isTimed && snapshot.isNull("workStartedAt")) {
                b.addAction(0, "▶ Старт", setBroadcast(ctx, ACTION_START_WORK, current));
            }
            b.addAction(0, "✓ Подход выполнен", setBroadcast(ctx, ACTION_COMPLETE_SET, current));
        } else {
            // No current set means every set is done.
            b.setContentTitle(snapshot.optString("trainingName"))
                    .setContentText("Все подходы отмечены")
                    .setShowWhen(false);
        }

        notify(ctx, NOTIFICATION_LIVE, b);
    }

    private static boolean isSameSet(JSONObject current, Intent intent) {
        // A missing setNumber extra defaults to −1 and a missing exerciseUid to null, so such an
        // intent never matches a stored set.
        return current.optString("exerciseUid").equals(intent.getStringExtra("exerciseUid"))
                && current.optInt("setNumber") == intent.getIntExtra("setNumber", -1);
    }

    private static String joinSet(JSONObject current) {
        String label = current.optString("setLabel");
        String plan = current.optString("planText");
        // Example: label "A" with plan "B" gives "A · B"; an empty plan gives just "A".
        return plan.isEmpty() ? label : label + " · " + plan;
    }

    private static void notify(Context ctx, int id, NotificationCompat.Builder b) {
        try {
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // нет разрешения на уведомления
        }
    }

    private static void ensureChannels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Channels are created only when missing, and Android keeps an existing channel's sound,
        // vibration and importance, so edits here don't reach devices that already have it.
        if (nm.getNotificationChannel(CHANNEL_LIVE) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL_LIVE, "Идущая тренировка",
                    NotificationManager.IMPORTANCE_DEFAULT);
            c.setSound(null, null);
            c.enableVibration(false);
            c.setDescription("Подход, отдых и кнопки во время тренировки");
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CHANNEL_REST_END) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL_REST_END, "Конец отдыха",
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Сигнал, что пора начинать следующий подход");
            c.enableVibration(true);
            nm.createNotificationChannel(c);
        }
    }

    // MARK: - PendingIntents

    private static PendingIntent broadcast(Context ctx, String action, int deltaSec) {
        Intent i = new Intent(ctx, WorkoutLiveReceiver.class)
                .setAction(action)
                .putExtra("deltaSec", deltaSec);
        // The request code hashes action plus delta, so the −15, +15 and skip buttons get separate
        // PendingIntents; with one shared code, FLAG_UPDATE_CURRENT would give them all the extras
        // of the last one built.
        return PendingIntent.getBroadcast(ctx, (action + deltaSec).hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent setBroadcast(Context ctx, String action, JSONObject current) {
        Intent i = new Intent(ctx, WorkoutLiveReceiver.class)
                .setAction(action)
                .putExtra("exerciseUid", current.optString("exerciseUid"))
                .putExtra("setNumber", current.optInt("setNumber"));
        // The code depends only on the action, so each render overwrites the extras with the
        // current set's uid and number.
        return PendingIntent.getBroadcast(ctx, action.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int smallIcon(Context ctx) {
        // The icon is looked up by name at runtime, and 0 (not found) falls back to a system
        // drawable.
        int id = ctx.getResources().getIdentifier("ic_stat_workout", "drawable", ctx.getPackageName());
        return id != 0 ? id : android.R.drawable.ic_lock_idle_alarm;
    }

    private static PendingIntent openApp(Context ctx) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i == null) i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same request code is used for both notifications' tap intents, so they share one
        // PendingIntent.
        return PendingIntent.getActivity(ctx, NOTIFICATION_LIVE, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // MARK: - Конец отдыха

    private static void scheduleRestEnd(Context ctx, JSONObject snapshot) {
        cancelRestEnd(ctx);
        if (!"rest".equals(snapshot.optString("phase")) || snapshot.isNull("restEndsAt")) return;
        long endsAt = snapshot.optLong("restEndsAt");
        // An end already past, or less than a second away, gets no alarm.
        if (endsAt <= System.currentTimeMillis() + 1000) return;

        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = restEndIntent(ctx);
        try {
            // From Android 12 without exact-alarm permission, an inexact idle-allowed alarm is
            // used, which may fire late; a SecurityException from the exact call falls back the
            // same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pi);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pi);
        }
    }

    private static void cancelRestEnd(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(restEndIntent(ctx));
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_REST_END);
    }

    private static PendingIntent restEndIntent(Context ctx) {
        Intent i = new Intent(ctx, WorkoutLiveReceiver.class).setAction(ACTION_REST_END);
        // The same component, action and request code are used each time, so cancel matches the
        // alarm that was scheduled.
        return PendingIntent.getBroadcast(ctx, NOTIFICATION_REST_END, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // MARK: - Prefs

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject loadSnapshot(Context ctx) {
        String raw = prefs(ctx).getString(KEY_SNAPSHOT, null);
        if (raw == null) return null;
        // A snapshot that can't be parsed counts as no workout.
        try { return new JSONObject(raw); } catch (JSONException e) { return null; }
    }

    private static JSONArray loadJournal(Context ctx) {
        String raw = prefs(ctx).getString(KEY_JOURNAL, null);
        if (raw == null) return new JSONArray();
        // A journal that can't be parsed counts as empty, which also lets the next sync through.
        try { return new JSONArray(raw); } catch (JSONException e) { return new JSONArray(); }
    }

    private static boolean contains(JSONArray ids, String id) {
        for (int i = 0; i < ids.length(); i++) {
            if (id.equals(ids.optString(i))) return true;
        }
        return false;
    }
}
