/*
 * Tests the RestTimerAlarm plugin and its native parts. schedule sets two RTC_WAKEUP alarms for
 * the same moment, an alarm clock and an allow-while-idle one. A fired alarm, or startAlert,
 * starts RestTimerForegroundService, which plays a looping sound, vibrates, holds a wake lock and
 * shows a notification with a Dismiss action; stopAlert, cancel and Dismiss undo all of that.
 * Robolectric runs no started service by itself, so startedService() takes the next
 * started-service intent and feeds it to the one ServiceController kept for the test. silence()
 * tears down that service and the static alert state after each test.
 */
package com.elnelin.app.plugins.resttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import com.elnelin.app.Launcher;
import com.elnelin.app.MainActivity;
import com.elnelin.app.Page;
import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestTimerAlarmTest {
   private static final String PLUGIN = "RestTimerAlarm";

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * The raw resource that assertAlerting() expects the player to use; launch() registers it with
    * the media player shadow so it can be prepared and played.
    */
   private final Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/raw/rest_alarm");
   private MainActivity activity;
   private Bridge bridge;
   /**
    * Built on the first startedService() call and reused after that; it stays null in tests that
    * never start the service.
    */
   private ServiceController<RestTimerForegroundService> service;

   @Before
   public void launch() {
      activity = Launcher.launch();
      bridge = activity.getBridge();
      // The host's part: the phone's media framework knows the shipped sound.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
   }

   @After
   public void silence() {
      if (service != null) service.destroy();
      // Also stops alerts started without the service, as the receiver test does, so that no
      // playing sound or vibration carries into the next test.
      RestTimerAlert.stop(app);
   }

   @Test
   public void scheduleSetsTheAlarmClockAndTheBackupAlarmAtThatTime() throws Exception {
      long at = System.currentTimeMillis() + 60_000;
      assertTrue(schedule("\"triggerAt\":" + at).getBoolean("success"));

      assertNotNull(app.getSystemService(NotificationManager.class)
         .getNotificationChannel(RestTimerNotificationHelper.CHANNEL_ID));
      List<ScheduledAlarm> alarms = alarms();
      // Two alarms are set for the same moment, both RTC_WAKEUP.
      assertEquals(2, alarms.size());
      for (ScheduledAlarm alarm : alarms) {
         assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
         assertEquals(at, alarm.getTriggerAtMs());
      }
      // The alarm carrying AlarmClockInfo is the one the system shows as the upcoming alarm; the
      // other one is set to go off even while the device idles.
      AlarmManager.AlarmClockInfo clock = alarms.stream()
         .filter(a -> a.getAlarmClockInfo() != null).findFirst().get().getAlarmClockInfo();
      assertEquals(at, clock.getTriggerTime());
      assertTrue(alarms.stream().anyMatch(ScheduledAlarm::isAllowWhileIdle));

      // Tapping the upcoming alarm that the system shows opens the app and does not fire the alarm.
      clock.getShowIntent().send();
      shadowOf(Looper.getMainLooper()).idle();
      // The show intent opens MainActivity, and no service is started.
      assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void scheduleTakesTriggerAtAsDoubleOrDelayMsAndRejectsWithoutEither() throws Exception {
      schedule("\"triggerAt\":1.8E12");
      // A double trigger time is accepted: 1.8E12 becomes exactly 1_800_000_000_000 ms.
      assertEquals(1_800_000_000_000L, alarms().get(0).getTriggerAtMs());

      long before = System.currentTimeMillis();
      schedule("\"delayMs\":90000");
      long at = alarms().get(0).getTriggerAtMs();
      // delayMs counts from the moment of the call, so the trigger lies between the clock before
      // and after, each plus 90 000 ms.
      assertTrue(at >= before + 90_000 && at <= System.currentTimeMillis() + 90_000);

      // A zero delay counts as no time given, and the message names triggerAt.
      JSONObject rejected = schedule("\"delayMs\":0");
      assertFalse(rejected.getBoolean("success"));
      assertEquals("triggerAt is required", rejected.getJSONObject("error").getString("message"));
   }

   @Test
   public void firedAlarmAlertsThroughTheServiceAndTheBackupIsDropped() throws Exception {
      schedule("\"triggerAt\":" + (System.currentTimeMillis() + 1000));
      // Copied so that both alarms stay in hand after firing the first changes what is scheduled.
      List<ScheduledAlarm> alarms = new ArrayList<>(alarms());

      shadowOf(alarmManager()).fireAlarm(alarms.get(0));
      shadowOf(Looper.getMainLooper()).idle();
      // The title comes from schedule(); the empty body it sends is shown as "Tap to dismiss".
      assertAlerting(startedService(), "Rest over", "Tap to dismiss");

      shadowOf(alarmManager()).fireAlarm(alarms.get(1));
      shadowOf(Looper.getMainLooper()).idle();
      // Firing the second alarm after the first has alerted starts no service.
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void startAlertAlertsAtOnce() throws Exception {
      assertTrue(Page.call(bridge, PLUGIN, "startAlert", "{}").getBoolean("success"));
      // Without a schedule the alert uses the title "Rest Complete".
      assertAlerting(startedService(), "Rest Complete", "Tap to dismiss");
   }

   @Test
   public void stopAlertAndCancelEndEverything() throws Exception {
      // Each round sets an alarm and starts an alert, then ends both with one method, using the
      // same service controller in both rounds.
      for (String method : new String[] {"stopAlert", "cancel"}) {
         schedule("\"triggerAt\":" + (System.currentTimeMillis() + 60_000));
         Page.call(bridge, PLUGIN, "startAlert", "{}");
         startedService();

         assertTrue(Page.call(bridge, PLUGIN, method, "{}").getBoolean("success"));
         assertTrue(alarms().isEmpty());
         // The method's stop intent is handed to the running service, which must stop itself and
         // leave nothing behind.
         assertStopped(startedService());
      }
   }

   @Test
   public void dismissFromTheNotificationStopsTheAlertAndTellsThePage() throws Exception {
      // The listener's callback id stays open and receives the alarmDismissed event later.
      String listener = Page.post(bridge, PLUGIN, "addListener", "{\"eventName\":\"alarmDismissed\"}");
      Page.call(bridge, PLUGIN, "startAlert", "{}");
      Notification notification = shadowOf(startedService()).getLastForegroundNotification();

      // actions[0] is the Dismiss action; its PendingIntent is sent and the main looper idled so
      // the result is delivered.
      notification.actions[0].actionIntent.send();
      shadowOf(Looper.getMainLooper()).idle();

      // Dismissing starts the service again with an intent that stops it.
      assertStopped(startedService());
      assertTrue(Page.answer(bridge, listener).getBoolean("success"));
   }

   @Test
   public void requestNotificationPermissionAsksOnlyWhenNotGranted() throws Exception {
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      JSONObject granted = Page.call(bridge, PLUGIN, "requestNotificationPermission", "{}");
      assertTrue(granted.getJSONObject("data").getBoolean("granted"));
      // With the permission already granted, the call answers granted and opens no dialog.
      assertNull(shadowOf(activity).getNextStartedActivityForResult());

      shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
      String asked = Page.post(bridge, PLUGIN, "requestNotificationPermission", "{}");
      Intent request = Page.startedActivity(activity);
      String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      assertEquals(Manifest.permission.POST_NOTIFICATIONS, names[0]);
      // The user allows it in the system dialog.
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      // The dialog's result, handed back to the activity, resolves the posted call.
      shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
         .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
         .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
      assertTrue(Page.answer(bridge, asked).getJSONObject("data").getBoolean("granted"));
   }

   @Test
   public void getStatusReportsWhatTheSystemSays() throws Exception {
      // Both differ from what a new phone says: notifications on, battery optimised.
      shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
      shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
      JSONObject status = Page.call(bridge, PLUGIN, "getStatus", "{}").getJSONObject("data");
      assertFalse(status.getBoolean("notificationsEnabled"));
      // batteryOptimized is the inverse of the system's ignoring-optimizations flag.
      assertFalse(status.getBoolean("batteryOptimized"));
   }

   @Test
   public void settingsScreensOpenAndBatteryFallsBackToAppDetails() throws Exception {
      Page.call(bridge, PLUGIN, "openNotificationSettings", "{}");
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
      // The notification settings screen gets the package as an extra.
      assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));

      Page.call(bridge, PLUGIN, "openBatterySettings", "{}");
      opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
      // The battery screen gets the package as "package:" data.
      assertEquals("package:" + app.getPackageName(), opened.getDataString());

      // With only the app-details screen able to open, the battery request intent fails and the
      // plugin falls back to app details.
      Page.onlyAppDetailsScreen();
      Page.call(bridge, PLUGIN, "openBatterySettings", "{}");
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
   }

   @Test
   public void receiverPlaysTheAlertItselfWhenTheForegroundStartIsRefused() {
      // Makes startForegroundService throw IllegalStateException, as the system does when it
      // refuses a foreground start.
      ContextWrapper refusing = new ContextWrapper(app) {
         @Override
         public ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("foreground start not allowed");
         }
      };
      new RestTimerAlarmReceiver().onReceive(refusing, new Intent());
      // The receiver then plays the sound and vibrates itself instead of relying on the service.
      assertTrue(RestTimerAlert.isAlerting());
      assertTrue(player().isPlaying());
      assertTrue(shadowOf(vibrator()).isVibrating());
   }

   @Test
   public void serviceStopsOnANullOrUnknownIntentAndStopsWithNothingPlaying() {
      RestTimerForegroundService idle = Robolectric.buildService(RestTimerForegroundService.class).create().get();
      // A null intent gives START_NOT_STICKY and the service stops itself.
      assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(null, 0, 1));
      assertTrue(shadowOf(idle).isStoppedBySelf());

      idle = Robolectric.buildService(RestTimerForegroundService.class).create().get();
      assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(new Intent("unknown"), 0, 1));
      assertTrue(shadowOf(idle).isStoppedBySelf());
      // An unknown action is handled like a null intent and starts no alert.
      assertFalse(RestTimerForegroundService.isAlerting());

      idle = Robolectric.buildService(RestTimerForegroundService.class).create().get();
      Intent stop = new Intent(app, RestTimerForegroundService.class).setAction(RestTimerForegroundService.ACTION_STOP);
      assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(stop, 0, 1));
      assertTrue(shadowOf(idle).isStoppedBySelf());
      // ACTION_STOP with no alert playing still stops the service and leaves no player.
      assertNull(player());
   }

   private JSONObject schedule(String time) throws Exception {
      // The body is sent empty; the notification text checks depend on that.
      return Page.call(bridge, PLUGIN, "schedule", "{" + time + ",\"title\":\"Rest over\",\"body\":\"\"}");
   }

   private AlarmManager alarmManager() {
      return app.getSystemService(AlarmManager.class);
   }

   private List<ScheduledAlarm> alarms() {
      return shadowOf(alarmManager()).getScheduledAlarms();
   }

   /** Plays Android: hands the service the intent that the app last started it with. */
   private RestTimerForegroundService startedService() {
      // Asserts that the app did start the service, then delivers that intent: the first call
      // builds the controller with it, and later calls swap in the new intent on the same
      // instance.
      Intent intent = shadowOf(app).getNextStartedService();
      assertNotNull(intent);
      if (service == null) {
         service = Robolectric.buildService(RestTimerForegroundService.class, intent).create();
      } else {
         service.withIntent(intent);
      }
      // startCommand runs onStartCommand with flags 0 and start id 1.
      return service.startCommand(0, 1).get();
   }

   private static MediaPlayer player() {
      // Reads the private static field mediaPlayer by reflection; null means nothing is playing.
      return ReflectionHelpers.getStaticField(RestTimerAlarmPlayer.class, "mediaPlayer");
   }

   private Vibrator vibrator() {
      return app.getSystemService(VibratorManager.class).getDefaultVibrator();
   }

   private void assertAlerting(RestTimerForegroundService alerting, String title, String text) {
      Notification notification = shadowOf(alerting).getLastForegroundNotification();
      assertEquals(RestTimerNotificationHelper.CHANNEL_ID, notification.getChannelId());
      assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      assertEquals("Dismiss", notification.actions[0].title.toString());
      assertTrue(player().isPlaying());
      assertTrue(player().isLooping());
      assertEquals(sound, shadowOf(player()).getSourceUri());
      // Checks that the raw resource id matches the lookup by the name "rest_alarm", which the
      // sound URI uses.
      assertEquals(com.elnelin.app.R.raw.rest_alarm,
         app.getResources().getIdentifier("rest_alarm", "raw", app.getPackageName()));
      assertTrue(shadowOf(vibrator()).isVibrating());
      // Repeat index 0 means the vibration pattern starts over from its first element, so it goes
      // on until it is cancelled.
      assertEquals(0, shadowOf(vibrator()).getRepeat());
      // Checks the most recently created wake lock, which is the service's while it alerts.
      assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
      assertTrue(RestTimerForegroundService.isAlerting());
   }

   private void assertStopped(RestTimerForegroundService stopped) {
      // The service stopped itself, and the static alert flag, player, vibration and wake lock are
      // all cleared.
      assertTrue(shadowOf(stopped).isStoppedBySelf());
      assertFalse(RestTimerForegroundService.isAlerting());
      assertNull(player());
      assertFalse(shadowOf(vibrator()).isVibrating());
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
      // No notification remains posted.
      assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
   }
}
