/*
 * Loops the alarm vibration pattern until stop() is called, keeping the Vibrator in a static field
 * so stop() can cancel it; start() calls stop() first, so only one pattern runs at a time.
 */
package com.elnelin.app.plugins.resttimer;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class RestTimerVibrator {

    private static final long[] PATTERN = {0, 500, 200, 500, 200, 800};
    private static Vibrator vibrator;
    private static boolean active = false;

    private RestTimerVibrator() {}

    public static void start(Context context) {
        stop();
        Vibrator found = getVibrator(context);
        // On a device without a vibrator, active stays false and no Vibrator is stored.
        if (found == null || !found.hasVibrator()) return;
        vibrator = found;
        active = true;
        // Repeat index 0 restarts the waveform from its first entry after each 2.2-second cycle,
        // so it keeps buzzing until cancel() is called.
        vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
    }

    public static void stop() {
        active = false;
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ignored) {
            }
        }
        vibrator = null;
    }

    public static boolean isActive() {
        return active;
    }

    private static Vibrator getVibrator(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) context.getApplicationContext()
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }
}
