/*
 * Exposes the rest-timer alarm to the JavaScript side as a Capacitor plugin. schedule registers
 * two exact alarms for the same time, and both broadcast to RestTimerAlarmReceiver, which starts
 * RestTimerForegroundService to sound the alert; startAlert starts that service right away.
 * stopAlert and cancel undo all of it in the same order: cancel pending alarms, send the service
 * its stop action, then stop RestTimerAlert directly. The remaining methods report on or open
 * notification and battery-optimisation settings, and a static weak reference lets native
 * dismissal code fire the alarmDismissed event while the plugin is loaded.
 */
package com.elnelin.app.plugins.resttimer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;

@CapacitorPlugin(
    name = "RestTimerAlarm",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
    }
)
public class RestTimerAlarmPlugin extends Plugin {

    private static final String PERM_NOTIFICATIONS = "notifications";

    // These request codes keep the primary and backup PendingIntents apart: with the same intent
    // and equal request codes, Android would hand back a single PendingIntent, and the second
    // alarm would replace the first.
    private static final int ALARM_REQUEST_CODE = 9001;
    private static final int ALARM_BACKUP_REQUEST_CODE = 9003;

    /** Weak ref so the plugin can be garbage-collected when the Activity is destroyed. */
    private static WeakReference<RestTimerAlarmPlugin> instance;

    @Override
    public void load() {
        super.load();
        // Set on every load, so the most recently loaded plugin instance receives native events.
        instance = new WeakReference<>(this);
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared so that notifyAlarmDismissedFromNative stops delivering events once the plugin
        // is destroyed.
        instance = null;
        super.handleOnDestroy();
    }

    /**
     * Called from {@link RestTimerDismissReceiver} (outside the Activity lifecycle)
     * to notify JS that the alarm was dismissed, if the plugin is still loaded.
     */
    public static void notifyAlarmDismissedFromNative() {
        WeakReference<RestTimerAlarmPlugin> ref = instance;
        if (ref == null) return;
        RestTimerAlarmPlugin plugin = ref.get();
        if (plugin == null) return;
        plugin.notifyListeners("alarmDismissed", new JSObject());
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        long triggerAtMillis = readTriggerAtMillis(call);
        // readTriggerAtMillis returns -1 when neither triggerAt nor delayMs is a positive number,
        // which is the only way this method rejects.
        if (triggerAtMillis <= 0) {
            call.reject("triggerAt is required");
            return;
        }

        String title = call.getString("title", "Rest Complete");
        String body = call.getString("body", "");

        Context context = getContext();
        // The channel is created here, before any alarm fires, so the service can post to it when
        // the alarm goes off.
        RestTimerNotificationHelper.ensureChannel(context);

        scheduleAlarm(context, triggerAtMillis, title, body);

        call.resolve();
    }

    @PluginMethod
    public void startAlert(PluginCall call) {
        Context context = getContext();
        Intent fireIntent = new Intent(context, RestTimerForegroundService.class);
        fireIntent.setAction(RestTimerForegroundService.ACTION_FIRE);
        fireIntent.putExtra(RestTimerForegroundService.EXTRA_TITLE, "Rest Complete");
        fireIntent.putExtra(RestTimerForegroundService.EXTRA_BODY, "");
        // Fires immediately with the default title and an empty body, going straight to the
        // service without the receiver's isAlerting check.
        context.startForegroundService(fireIntent);
        call.resolve();
    }

    @PluginMethod
    public void stopAlert(PluginCall call) {
        Context context = getContext();
        // Pending alarms are cancelled first, so none can fire and restart the alert once it has
        // been stopped.
        cancelAlarm(context);
        stopService(context);
        // Called directly as well, because it stops sound and vibration even when the service is
        // not running, for example after the receiver fell back to RestTimerAlert.start.
        RestTimerAlert.stop(context);
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Context context = getContext();
        // Runs the same sequence as stopAlert, so both methods leave the same state.
        cancelAlarm(context);
        stopService(context);
        RestTimerAlert.stop(context);
        call.resolve();
    }

    /**
     * Open the Android notification settings page for this app.
     */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        // FLAG_ACTIVITY_NEW_TASK opens the settings screen as a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        call.resolve();
    }

    /**
     * Request battery optimisation exemption (opens system dialog or settings).
     */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context ctx = getContext();
        // Try the direct request dialog first
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + ctx.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // startActivity throws when no activity on the device handles the request action, and
            // the catch then opens the app details screen instead.
            getActivity().startActivity(intent);
        } catch (Exception e) {
            // Fall back to the app details settings screen
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Below Android 13 there is no runtime notification permission, so this resolves as
        // granted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        if (getPermissionState(PERM_NOTIFICATIONS) == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }

        // The string must match the name of the @PermissionCallback method below; Capacitor calls
        // that method with the same call once the user answers.
        requestPermissionForAlias(PERM_NOTIFICATIONS, call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports the state after the dialog, so a denial resolves with granted false rather than
        // rejecting the call.
        ret.put("granted", getPermissionState(PERM_NOTIFICATIONS) == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();

        result.put("notificationsEnabled", RestTimerNotificationHelper.areNotificationsEnabled(context));

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True means the app is not exempt from battery optimisation; if the power service is
        // unavailable, it reports false.
        boolean batteryOptimized = pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
        result.put("batteryOptimized", batteryOptimized);

        call.resolve(result);
    }

    private void stopService(Context context) {
        Intent stopIntent = new Intent(context, RestTimerForegroundService.class);
        stopIntent.setAction(RestTimerForegroundService.ACTION_STOP);
        // startService also starts the service if it is not running; onStartCommand then handles
        // ACTION_STOP and stops it at once.
        context.startService(stopIntent);
    }

    private void scheduleAlarm(Context context, long triggerAtMillis, String title, String body) {
        Intent intent = new Intent(context, RestTimerAlarmReceiver.class);
        intent.putExtra(RestTimerAlarmReceiver.EXTRA_TITLE, title);
        intent.putExtra(RestTimerAlarmReceiver.EXTRA_BODY, body);

        // FLAG_UPDATE_CURRENT makes a repeat schedule reuse the existing PendingIntent with the
        // new title and body, and AlarmManager replaces the earlier alarm registered with that
        // PendingIntent.
        int pendingFlags = alarmPendingIntentFlags(false);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, pendingFlags);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // alarmIntent is the alarm's fire intent; the AlarmClockInfo show intent opens the app, so
        // tapping the upcoming alarm that the system shows does not fire it early.
        PendingIntent showIntent = PendingIntent.getActivity(context, ALARM_REQUEST_CODE,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAlarmClock fires even in Doze and lets the system show the upcoming alarm to the
        // user.
        am.setAlarmClock(
            new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent),
            alarmIntent
        );

        PendingIntent backup = PendingIntent.getBroadcast(
            context, ALARM_BACKUP_REQUEST_CODE, intent, pendingFlags
        );
        // A second broadcast for the same time, sent through setExactAndAllowWhileIdle; when both
        // arrive, the receiver ignores whichever comes after the service has marked itself
        // alerting.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, backup);
    }

    private void cancelAlarm(Context context) {
        Intent intent = new Intent(context, RestTimerAlarmReceiver.class);
        // FLAG_NO_CREATE only looks up existing PendingIntents and yields null when none is
        // scheduled. Matching uses the intent's component and the request code, not its extras, so
        // this intent finds the scheduled ones even without a title and body.
        int flags = alarmPendingIntentFlags(true);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent primary = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags);
            if (primary != null) {
                am.cancel(primary);
                // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup
                // returns null.
                primary.cancel();
            }
            PendingIntent backup = PendingIntent.getBroadcast(context, ALARM_BACKUP_REQUEST_CODE, intent, flags);
            if (backup != null) {
                am.cancel(backup);
                backup.cancel();
            }
        }
    }

    private static int alarmPendingIntentFlags(boolean noCreate) {
        int base = noCreate
            ? PendingIntent.FLAG_NO_CREATE
            : PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later require every PendingIntent to declare its mutability, and the
            // same flag is used both when creating and when looking up.
            base |= PendingIntent.FLAG_MUTABLE;
        }
        return base;
    }

    private long readTriggerAtMillis(PluginCall call) {
        // triggerAt is read first as a long and then as a double, because a JavaScript number can
        // arrive in either form; the double form is truncated, so 5000.9 becomes 5000.
        Long triggerAt = call.getLong("triggerAt");
        if (triggerAt != null && triggerAt > 0) {
            return triggerAt;
        }
        Double triggerAtDouble = call.getDouble("triggerAt");
        if (triggerAtDouble != null && triggerAtDouble > 0) {
            return triggerAtDouble.longValue();
        }
        Integer delayMs = call.getInt("delayMs");
        if (delayMs != null && delayMs > 0) {
            // delayMs is relative to now: with delayMs 60000, the result is the current wall-clock
            // time plus one minute; it is used only when triggerAt is missing or not positive.
            return System.currentTimeMillis() + delayMs;
        }
        return -1;
    }
}
