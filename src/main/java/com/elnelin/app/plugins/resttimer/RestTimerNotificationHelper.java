/*
 * Creates the two notification channels and builds the notifications for the rest timer. One
 * channel is a high-importance alarm channel with sound, vibration and public lock-screen
 * visibility; the other is a low-importance silent channel for the countdown. Each build method
 * calls its ensure method first, so callers need not create channels beforehand. Alarm
 * notifications route both a tap and the Dismiss action to RestTimerDismissReceiver's
 * PendingIntent. dismissNotification cancels both the plain ID and the foreground service ID,
 * since an alarm notification may have been posted under either.
 */
package com.elnelin.app.plugins.resttimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class RestTimerNotificationHelper {

    public static final String CHANNEL_ID = "rest_timer_alarm_native";
    /** Low-priority ongoing channel for countdown progress (no sound). */
    public static final String CHANNEL_ONGOING_ID = "rest_timer_ongoing";
    public static final int NOTIFICATION_ID = 9001;
    private static final String SOUND_RESOURCE = "rest_alarm";

    private RestTimerNotificationHelper() {}

    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A channel's settings are fixed once it exists, and this method returns early for an
        // existing channel; edits to sound, vibration or importance below therefore reach existing
        // installs only under a new CHANNEL_ID.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Rest Timer Alarm",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Sound and vibration when your rest period ends");
        channel.enableVibration(true);
        // Waveform timings in milliseconds, alternating off and on: no delay, buzz 500, pause 200,
        // buzz 500, pause 200, buzz 800, for 2.2 seconds in all.
        channel.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 800});
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            channel.setBypassDnd(true);
        }

        // Points to the same raw resource that RestTimerAlarmPlayer plays.
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + SOUND_RESOURCE);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build();
        channel.setSound(soundUri, attrs);

        manager.createNotificationChannel(channel);
    }

    /**
     * Low-priority sticky channel for countdown progress.
     */
    public static void ensureOngoingChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ONGOING_ID) != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ONGOING_ID,
            "Rest Timer",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Shows while a rest timer is running");
        // A null sound and disabled vibration keep countdown updates quiet.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Build a sticky countdown notification showing remaining seconds.
     */
    public static Notification buildOngoingNotification(Context context, String title, int remainingSeconds) {
        ensureOngoingChannel(context);

        // For example, 45 gives "45s remaining", while zero or a negative value shows "Rest
        // ending…".
        String contentText = remainingSeconds > 0 ? remainingSeconds + "s remaining" : "Rest ending…";

        // setOnlyAlertOnce and setSilent mean repeated notify() calls with this notification, as a
        // countdown makes, do not alert again.
        return new NotificationCompat.Builder(context, CHANNEL_ONGOING_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build();
    }

    public static Notification buildAlarmNotification(
        Context context,
        String title,
        String body,
        PendingIntent dismissIntent
    ) {
        ensureChannel(context);

        // A null or empty body falls back to "Tap to dismiss", which matches the content intent
        // set below.
        String contentText = body != null && !body.isEmpty() ? body : "Tap to dismiss";

        // setSilent means the posted notification plays no channel sound; the audible alarm is
        // RestTimerAlarmPlayer's loop.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // With a null dismissIntent, the notification has neither a tap action nor a Dismiss
        // button.
        if (dismissIntent != null) {
            builder.setContentIntent(dismissIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", dismissIntent);
        }

        return builder.build();
    }

    public static void showAlarmNotification(Context context, String title, String body) {
        PendingIntent dismissIntent = RestTimerDismissReceiver.createDismissPendingIntent(context);
        // Posts under NOTIFICATION_ID, while the service posts its notification under
        // FOREGROUND_NOTIFICATION_ID.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID,
            buildAlarmNotification(context, title, body, dismissIntent));
    }

    public static void dismissNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        // Also cancel the foreground service notification if still showing.
        NotificationManagerCompat.from(context).cancel(RestTimerForegroundService.FOREGROUND_NOTIFICATION_ID);
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void vibrate(Context context) {
        Vibrator vibrator;
        // From Android 12 on, the default vibrator comes from VibratorManager; older versions use
        // VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vm != null ? vm.getDefaultVibrator() : null;
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }

        long[] pattern = {0, 500, 200, 500, 200, 800};
        // Repeat index -1 plays the pattern once, unlike RestTimerVibrator, which loops it.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }
}
