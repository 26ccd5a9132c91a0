/*
 * Tests the HealthBridge plugin through page-side calls on a freshly launched app. It covers
 * availability, how the page's category names map to Health Connect read permissions, per-day
 * summaries built from records that another app inserts through the real client, revoking, and the
 * settings-screen fallback. Before each test the default time zone is set to Europe/Berlin and it
 * is restored afterwards, because days are cut in the device zone. Permissions are granted on the
 * application's shadow, and the Health Connect permission screen is played by handing the activity
 * a result intent.
 */
package com.elnelin.app.plugins.healthbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Energy;

import com.elnelin.app.Launcher;
import com.elnelin.app.MainActivity;
import com.elnelin.app.Page;
import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

@RunWith(RobolectricTestRunner.class)
public class HealthBridgeTest {
   private static final String PLUGIN = "HealthBridge";
   /**
    * CATEGORIES and PERMISSIONS line up by index: steps at 0, sleep at 3 and hrv at 5 map to the
    * permissions at the same indexes, which the granted and denied checks rely on.
    */
   private static final List<String> CATEGORIES =
      Arrays.asList("steps", "caloriesBurned", "activeMinutes", "sleep", "restingHeartRate", "hrv");
   private static final List<String> PERMISSIONS = Arrays.asList(
      "android.permission.health.READ_STEPS",
      "android.permission.health.READ_TOTAL_CALORIES_BURNED",
      "android.permission.health.READ_EXERCISE",
      "android.permission.health.READ_SLEEP",
      "android.permission.health.READ_RESTING_HEART_RATE",
      "android.permission.health.READ_HEART_RATE_VARIABILITY");
   /**
    * A bare JSON member, "types":[...], to be placed inside the braces of an options object.
    */
   private static final String ALL_TYPES = "\"types\":" + new JSONArray(CATEGORIES);

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Captured when the test instance is built, before setZone() runs, so restoreZone() puts back
    * the zone the JVM had.
    */
   private final TimeZone zone = TimeZone.getDefault();
   private MainActivity activity;
   private Bridge bridge;

   @Before
   public void setZone() {
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
   }

   @After
   public void restoreZone() {
      TimeZone.setDefault(zone);
   }

   @Test
   public void isAvailableAndPlatformName() throws Exception {
      launch();
      assertTrue(Page.call(bridge, PLUGIN, "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
      assertEquals("Health Connect", Page.call(bridge, PLUGIN, "getPlatformName", "{}").getJSONObject("data").getString("name"));
   }

   @Test
   public void withoutHealthConnectItIsUnavailableAndHealthCallsReject() throws Exception {
      // Health Connect's system service is marked unavailable before launch, so the client finds
      // no Health Connect.
      ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, false);
      launch();
      assertFalse(Page.call(bridge, PLUGIN, "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
      // Both health methods reject with the same message when Health Connect is missing.
      for (String method : new String[] {"requestPermissions", "readDailySummaries"}) {
         JSONObject answer = Page.call(bridge, PLUGIN, method, "{" + ALL_TYPES + "}");
         assertFalse(answer.getBoolean("success"));
         assertEquals("Health Connect not available", answer.getJSONObject("error").getString("message"));
      }
   }

   @Test
   public void requestPermissionsAsksForTheMappedPermissionsAndResolvesGrantedAndDenied() throws Exception {
      launch();
      // Posted rather than called, because the call stays open until the permission screen returns
      // a result; startedActivity() waits for that screen's intent.
      String call = Page.post(bridge, PLUGIN, "requestPermissions", "{" + ALL_TYPES + "}");
      Intent screen = Page.startedActivity(activity);
      // Compared as sets, so only which permissions are asked for is checked, not their order.
      assertEquals(new HashSet<>(PERMISSIONS), askedFor(screen));

      // Grants steps, sleep and hrv, indexes 0, 3 and 5; the other three categories come back as
      // denied.
      JSONObject data = answerScreen(screen, call, PERMISSIONS.get(0), PERMISSIONS.get(3), PERMISSIONS.get(5));
      assertEquals(set("steps", "sleep", "hrv"), strings(data.getJSONArray("granted")));
      assertEquals(set("caloriesBurned", "activeMinutes", "restingHeartRate"), strings(data.getJSONArray("denied")));

      // None of these maps: all are asked for.
      Page.post(bridge, PLUGIN, "requestPermissions", "{\"types\":[\"weight\"]}");
      // The earlier weight-only call is never answered here; only the screen it opens is checked.
      assertEquals(new HashSet<>(PERMISSIONS), askedFor(Page.startedActivity(activity)));
   }

   /**
    * Records on 10 March, in UTC, against Berlin days. In early March Berlin is UTC+1, so 23:30Z
    * falls at 00:30 on the 11th and the two midday step records make up the 10th.
    */
   @Test
   public void readDailySummariesComputesEachDayFromTheInsertedRecords() throws Exception {
      launch();
      grant(PERMISSIONS);
      insert(
         steps("2026-03-10T07:00:00Z", 1000), steps("2026-03-10T17:00:00Z", 2500),
         // 00:30 in Berlin: the next day.
         steps("2026-03-10T23:30:00Z", 700),
         new TotalCaloriesBurnedRecord(at("2026-03-10T06:00:00Z"), ZoneOffset.UTC, at("2026-03-10T20:00:00Z"),
            ZoneOffset.UTC, Energy.kilocalories(1234.9), Metadata.manualEntry()),
         new ExerciseSessionRecord(at("2026-03-10T16:00:00Z"), ZoneOffset.UTC, at("2026-03-10T16:45:30Z"),
            ZoneOffset.UTC, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
         new SleepSessionRecord(at("2026-03-10T00:00:00Z"), ZoneOffset.UTC, at("2026-03-10T06:00:00Z"),
            ZoneOffset.UTC, Metadata.manualEntry(), null, null, Arrays.asList(
               new SleepSessionRecord.Stage(at("2026-03-10T00:00:00Z"), at("2026-03-10T01:30:00Z"), SleepSessionRecord.STAGE_TYPE_DEEP),
               new SleepSessionRecord.Stage(at("2026-03-10T01:30:00Z"), at("2026-03-10T04:00:00Z"), SleepSessionRecord.STAGE_TYPE_LIGHT),
               new SleepSessionRecord.Stage(at("2026-03-10T04:00:00Z"), at("2026-03-10T05:00:00Z"), SleepSessionRecord.STAGE_TYPE_REM),
               new SleepSessionRecord.Stage(at("2026-03-10T05:00:00Z"), at("2026-03-10T06:00:00Z"), SleepSessionRecord.STAGE_TYPE_AWAKE))),
         new RestingHeartRateRecord(at("2026-03-10T19:00:00Z"), ZoneOffset.UTC, 58, Metadata.manualEntry()),
         new RestingHeartRateRecord(at("2026-03-10T06:00:00Z"), ZoneOffset.UTC, 62, Metadata.manualEntry()),
         new HeartRateVariabilityRmssdRecord(at("2026-03-10T06:00:00Z"), ZoneOffset.UTC, 40.2, Metadata.manualEntry()),
         new HeartRateVariabilityRmssdRecord(at("2026-03-10T20:00:00Z"), ZoneOffset.UTC, 42.5, Metadata.manualEntry()));

      // Both ends are inclusive, so the range from the 10th to the 11th gives two days.
      JSONArray days = summaries("2026-03-10", "2026-03-11", ALL_TYPES);
      assertEquals(2, days.length());
      JSONObject first = days.getJSONObject(0);
      assertEquals("2026-03-10", first.getString("date"));
      // 1000 + 2500 = 3500; the 700 at 23:30Z belongs to the 11th.
      assertEquals(3500, first.getInt("steps"));
      // 1234.9 kcal is reported as 1234, so the value is cut off, not rounded.
      assertEquals(1234, first.getInt("caloriesBurned"));
      // The run lasts from 16:00:00 to 16:45:30, 45.5 minutes, which is reported as 45 whole
      // minutes.
      assertEquals(45, first.getInt("activeMinutes"));
      // The session runs from 00:00 to 06:00, 360 minutes. The deep, light and REM stages add up
      // to only 300 (90 + 150 + 60), so sleepMinutes is the session length, including the awake
      // hour.
      assertEquals(360, first.getInt("sleepMinutes"));
      assertEquals(90, first.getInt("sleepDeepMinutes"));
      assertEquals(150, first.getInt("sleepLightMinutes"));
      assertEquals(60, first.getInt("sleepRemMinutes"));
      // The readings are 62 and 58 and the day reports 58, so it is not their mean of 60.
      assertEquals(58, first.getInt("restingHeartRate"));
      // The readings are 40.2 and 42.5, whose mean 41.35 would give 41; the day reports 43, which
      // is 42.5 rounded half up.
      assertEquals(43, first.getInt("hrvMs"));

      JSONObject second = days.getJSONObject(1);
      assertEquals("2026-03-11", second.getString("date"));
      assertEquals(700, second.getInt("steps"));
      for (String metric : new String[] {"caloriesBurned", "activeMinutes", "sleepMinutes", "sleepDeepMinutes",
            "sleepLightMinutes", "sleepRemMinutes", "restingHeartRate", "hrvMs"}) {
         // A metric with no records on a day is JSON null, not zero.
         assertTrue(metric, second.isNull(metric));
      }
   }

   @Test
   public void daysFollowTheDeviceZoneAndIncludeBothEnds() throws Exception {
      launch();
      grant(PERMISSIONS);
      insert(steps("2026-03-10T23:30:00Z", 700));
      // In Berlin the 23:30Z record falls on the 11th.
      assertEquals(700, summaries("2026-03-11", "2026-03-11", "\"types\":[\"steps\"]").getJSONObject(0).getInt("steps"));

      // The zone is changed in the middle of the test; the next call cuts days in UTC, so the same
      // record now lands on the 10th.
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
      JSONArray days = summaries("2026-03-10", "2026-03-11", "\"types\":[\"steps\"]");
      assertEquals(700, days.getJSONObject(0).getInt("steps"));
      // A day with no steps gives null for steps.
      assertTrue(days.getJSONObject(1).isNull("steps"));

      // A start after the end gives an empty list, not a rejection.
      assertEquals(0, summaries("2026-03-11", "2026-03-10", ALL_TYPES).length());
   }

   @Test
   public void aFailedMetricIsNullAndABadDateRejects() throws Exception {
      launch();
      // Every permission except READ_STEPS, so reading steps fails while the other categories
      // still read.
      grant(PERMISSIONS.subList(1, PERMISSIONS.size()));
      insert(steps("2026-03-10T07:00:00Z", 1000),
         new RestingHeartRateRecord(at("2026-03-10T06:00:00Z"), ZoneOffset.UTC, 62, Metadata.manualEntry()));
      JSONObject day = summaries("2026-03-10", "2026-03-10", ALL_TYPES).getJSONObject(0);
      // A failed read makes only that metric null; the day is still returned with the others.
      assertTrue(day.isNull("steps"));
      assertEquals(62, day.getInt("restingHeartRate"));

      // Month 13 cannot be parsed, so the whole call rejects.
      JSONObject answer = Page.call(bridge, PLUGIN, "readDailySummaries",
         "{\"startDate\":\"2026-13-01\",\"endDate\":\"2026-03-10\"," + ALL_TYPES + "}");
      assertFalse(answer.getBoolean("success"));
      assertTrue(answer.getJSONObject("error").getString("message").startsWith("Failed to read summaries"));
   }

   @Test
   public void revokePermissionsRevokesTheAppsHealthPermissions() throws Exception {
      launch();
      grant(PERMISSIONS);
      assertTrue(Page.call(bridge, PLUGIN, "revokePermissions", "{}").getBoolean("success"));
      for (String permission : PERMISSIONS) {
         // After revoking, the app holds none of the six health permissions.
         assertEquals(permission, PackageManager.PERMISSION_DENIED, app.checkSelfPermission(permission));
      }
   }

   @Test
   public void openAppHealthSettingsOpensHealthConnectElseTheAppsSettings() throws Exception {
      launch();
      JSONObject data = Page.call(bridge, PLUGIN, "openAppHealthSettings", "{}").getJSONObject("data");
      assertTrue(data.getBoolean("opened"));
      // Opened through the application context, so the intent is read from the application shadow.
      assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

      // Now the Health Connect settings intent resolves to nothing, so the plugin opens the
      // app-details screen for this package and still reports opened.
      Page.onlyAppDetailsScreen();
      data = Page.call(bridge, PLUGIN, "openAppHealthSettings", "{}").getJSONObject("data");
      assertTrue(data.getBoolean("opened"));
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
      assertEquals("package:" + app.getPackageName(), opened.getDataString());
   }

   private void launch() {
      activity = Launcher.launch();
      bridge = activity.getBridge();
   }

   /**
    * Builds the options object from the two dates and a types member, and returns the summaries
    * array from the answer's data.
    */
   private JSONArray summaries(String start, String end, String types) throws Exception {
      return Page.call(bridge, PLUGIN, "readDailySummaries",
         "{\"startDate\":\"" + start + "\",\"endDate\":\"" + end + "\"," + types + "}")
         .getJSONObject("data").getJSONArray("summaries");
   }

   /** Another app writes records through the real client. */
   private void insert(Record... records) throws Exception {
      HealthConnectClient client = HealthConnectClient.getOrCreate(app);
      // insertRecords is a suspend function, so it is run inside runBlocking on the IO dispatcher,
      // with cont passed as its continuation; the records are stored before this returns.
      BuildersKt.runBlocking(Dispatchers.getIO(), (scope, cont) -> client.insertRecords(Arrays.asList(records), cont));
   }

   /** The host's part: Health Connect's permission screen, where the user grants these. */
   private JSONObject answerScreen(Intent screen, String call, String... granted) throws Exception {
      // Results are built against the names the screen actually asked for, in its order, so each
      // names[i] is paired with results[i].
      String[] names = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      int[] results = new int[names.length];
      for (int i = 0; i < names.length; i++) {
         results[i] = Arrays.asList(granted).contains(names[i])
            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
      }
      // The permissions are also granted on the application, so the app's permission state agrees
      // with the result the screen returns.
      grant(Arrays.asList(granted));
      shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
         .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
         .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
      // Waits for the answer to the original requestPermissions call, which the delivered result
      // unblocks.
      return Page.answer(bridge, call).getJSONObject("data");
   }

   private void grant(List<String> permissions) {
      shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
   }

   private static Set<String> askedFor(Intent screen) {
      return set(screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
   }

   private static StepsRecord steps(String start, long count) {
      Instant from = at(start);
      // Each steps record spans ten minutes from its start, with UTC offsets.
      return new StepsRecord(from, ZoneOffset.UTC, from.plusSeconds(600), ZoneOffset.UTC, count, Metadata.manualEntry());
   }

   private static Instant at(String instant) {
      return Instant.parse(instant);
   }

   private static Set<String> set(String... values) {
      return new HashSet<>(Arrays.asList(values));
   }

   private static Set<String> strings(JSONArray array) throws Exception {
      Set<String> values = new HashSet<>();
      for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
      return values;
   }
}
