/*
 * Passes each broadcast from the notification buttons and the rest-end alarm, with the application
 * context, to WorkoutLiveEngine.handle.
 */
package ru.pelvirix.workoutlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WorkoutLiveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WorkoutLiveEngine.handle(context.getApplicationContext(), intent);
    }
}
