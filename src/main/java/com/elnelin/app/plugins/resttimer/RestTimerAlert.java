/*
 * Keeps a volatile flag next to the player and the vibrator so callers can ask whether an alert is
 * on, and stop() also clears both alarm notification IDs through RestTimerNotificationHelper.
 */
package com.elnelin.app.plugins.resttimer;

import android.content.Context;

/**
 * Starts and stops the alarm sound and vibration together.
 */
public final class RestTimerAlert {

    private static volatile boolean alerting = false;

    private RestTimerAlert() {}

    public static void start(Context context) {
        alerting = true;
        RestTimerAlarmPlayer.play(context);
        RestTimerVibrator.start(context);
    }

    public static void stop(Context context) {
        alerting = false;
        RestTimerAlarmPlayer.stop();
        RestTimerVibrator.stop();
        RestTimerNotificationHelper.dismissNotification(context);
    }

    public static boolean isAlerting() {
        return alerting;
    }
}
