/*
 * Receives the broadcasts from both scheduled alarms and starts RestTimerForegroundService with
 * ACTION_FIRE. If the service cannot be started, it falls back to sounding RestTimerAlert
 * in-process. The isAlerting check turns the second of the two alarm broadcasts into a no-op.
 */
package com.elnelin.app.plugins.resttimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestTimerAlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (RestTimerForegroundService.isAlerting()) return;

        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        if (title == null || title.isEmpty()) {
            title = "Rest Complete";
        }
        if (body == null) {
            body = "";
        }

        Intent serviceIntent = new Intent(context, RestTimerForegroundService.class);
        serviceIntent.setAction(RestTimerForegroundService.ACTION_FIRE);
        serviceIntent.putExtra(RestTimerForegroundService.EXTRA_TITLE, title);
        serviceIntent.putExtra(RestTimerForegroundService.EXTRA_BODY, body);

        try {
            context.startForegroundService(serviceIntent);
        } catch (Exception e) {
            // startForegroundService throws when the system refuses a foreground start; this
            // fallback still gives sound and vibration, but without the service's notification.
            RestTimerAlert.start(context);
        }
    }
}
