package com.elnelin.app.plugins.resttimer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles user dismissal from the rest-timer notification.
 */
public class RestTimerDismissReceiver extends BroadcastReceiver {

    public static final String ACTION_DISMISS = "com.elnelin.app.resttimer.DISMISS";
    private static final int DISMISS_REQUEST_CODE = 9004;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();

        // Stop the foreground service (which handles audio/vibration stop).
        Intent stopIntent = new Intent(appContext, RestTimerForegroundService.class);
        stopIntent.setAction(RestTimerForegroundService.ACTION_STOP);
        // The STOP intent makes the service stop audio, vibration and its foreground notification.
        appContext.startService(stopIntent);

        // Also stop any receiver-based alert in case the service isn't running.
        RestTimerAlert.stop(appContext);

        // Notify JS layer so it can clean up its state.
        RestTimerAlarmPlugin.notifyAlarmDismissedFromNative();
    }

    /**
     * The fixed action and request code make every call return the same PendingIntent. It is
     * immutable because the receiver needs no fill-in extras.
     */
    public static PendingIntent createDismissPendingIntent(Context context) {
        Intent intent = new Intent(context, RestTimerDismissReceiver.class);
        intent.setAction(ACTION_DISMISS);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getBroadcast(context, DISMISS_REQUEST_CODE, intent, flags);
    }
}
