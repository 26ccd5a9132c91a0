/*
 * Runs the alert as a foreground service driven by two intent actions. ACTION_FIRE posts the alarm
 * notification, enters the foreground, takes the service's own wake lock and starts
 * RestTimerAlert; ACTION_STOP undoes all of that and stops the service. A static alerting flag,
 * set only after startForeground, is what RestTimerAlarmReceiver checks to skip a duplicate alarm.
 * onDestroy repeats the cleanup, so sound and vibration end however the service goes away.
 */
package com.elnelin.app.plugins.resttimer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

/**
 * Foreground service that plays the rest-timer alarm and vibration
 * with an alarm notification until it is dismissed.
 */
public class RestTimerForegroundService extends Service {

    public static final String ACTION_FIRE = "com.elnelin.app.resttimer.FIRE";
    public static final String ACTION_STOP = "com.elnelin.app.resttimer.STOP";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    static final int FOREGROUND_NOTIFICATION_ID = 9002;
    private static volatile boolean alerting = false;

    private PowerManager.WakeLock wakeLock;

    public static boolean isAlerting() {
        return alerting;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a START_STICKY service after killing it;
        // there is nothing to resume, so the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopAlert();
            return START_NOT_STICKY;
        }

        if (ACTION_FIRE.equals(action)) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String body = intent.getStringExtra(EXTRA_BODY);
            if (title == null || title.isEmpty()) {
                title = "Rest Complete";
            }
            if (body == null) {
                body = "";
            }

            fireAlert(title, body);
            // START_STICKY asks the system to recreate the service if it is killed while alerting,
            // and that restart ends in the null-intent branch above.
            return START_STICKY;
        }

        stopSelf();
        return START_NOT_STICKY;
    }

    private void fireAlert(String title, String body) {

        RestTimerNotificationHelper.ensureChannel(this);

        Notification notification = RestTimerNotificationHelper.buildAlarmNotification(
            this,
            title,
            body,
            RestTimerDismissReceiver.createDismissPendingIntent(this)
        );

        // startForeground must follow startForegroundService promptly, so it runs before the audio
        // setup; from Android 10 on, the type argument declares media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }

        alerting = true;
        acquireWakeLock();
        RestTimerAlert.start(this);
    }

    private void stopAlert() {
        alerting = false;
        RestTimerAlert.stop(this);
        releaseWakeLock();
        // STOP_FOREGROUND_REMOVE takes the notification down together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void acquireWakeLock() {
        // Drops any earlier lock first, so a repeated ACTION_FIRE leaves only one lock held.
        releaseWakeLock();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Elnelin:RestTimerAlert");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TimeUnit.MINUTES.toMillis(30));
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        alerting = false;
        RestTimerAlert.stop(this);
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
