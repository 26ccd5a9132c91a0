/*
 * Plays the bundled rest_alarm raw sound on a looping MediaPlayer with alarm audio attributes, and
 * holds a partial wake lock so the CPU stays up during playback. All state is static, so the
 * process has at most one player and one wake lock. play() always begins with stop(), which
 * releases both, and stop() can be called any number of times. isPlaying() reports true only after
 * play() got through setup without an exception.
 */
package com.elnelin.app.plugins.resttimer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

public final class RestTimerAlarmPlayer {

    /**
     * Timeout passed to acquire(), so the wake lock drops itself after 30 minutes even if stop()
     * is never called.
     */
    private static final long MAX_WAKE_LOCK_MS = TimeUnit.MINUTES.toMillis(30);

    private static MediaPlayer mediaPlayer;
    private static PowerManager.WakeLock wakeLock;
    private static boolean playing = false;

    private RestTimerAlarmPlayer() {}

    public static void play(Context context) {
        // Releases any earlier player and wake lock first, so calling play() twice leaves one
        // sound playing, not two.
        stop();

        Context appContext = context.getApplicationContext();
        // The wake lock is taken before the try block, so a setup failure below is undone by the
        // stop() call in the catch.
        acquireWakeLock(appContext);
        playing = true;

        try {
            Uri uri = Uri.parse("android.resource://"
                + appContext.getPackageName()
                + "/raw/rest_alarm");

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            mediaPlayer.setDataSource(appContext, uri);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(1.0f, 1.0f);
            // If completion is reported while playing is still true, playback restarts from
            // position 0; after stop() the flag is false and nothing restarts.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (playing) {
                    try {
                        mp.seekTo(0);
                        mp.start();
                    } catch (Exception ignored) {
                    }
                }
            });
            // prepare() is synchronous and throws for a missing or unreadable resource, which
            // lands in the catch.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // On any setup failure, stop() undoes playing, the player and the wake lock, so
            // isPlaying() reports false.
            stop();
        }
    }

    public static void stop() {
        playing = false;

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }

        releaseWakeLock();
    }

    public static boolean isPlaying() {
        return playing && mediaPlayer != null;
    }

    private static void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Elnelin:RestTimerAlarm");
        // Not reference counted, so a single release() frees it however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(MAX_WAKE_LOCK_MS);
    }

    private static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
