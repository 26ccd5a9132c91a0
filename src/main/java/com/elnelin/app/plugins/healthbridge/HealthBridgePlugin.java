/*
 * Exposes Android Health Connect to the web layer as a Capacitor plugin: it reports availability,
 * requests read permissions for six data categories, reads per-day health totals and opens a
 * settings screen. load creates the permission launcher and, when the SDK is available, the shared
 * healthClient that each data method checks first. A permission request parks its call in
 * pendingPermissionCall until the launcher callback resolves it with granted and denied
 * categories. Daily reads run on a new thread that blocks on each Health Connect suspend call in
 * turn, turning a failure in one category into null fields for that category only.
 */
package com.elnelin.app.plugins.healthbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;
import androidx.health.connect.client.units.Energy;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * HealthBridgePlugin — Capacitor plugin for Android Health Connect.
 *
 * Registered as "HealthBridge".
 *
 * Health Connect API calls use runBlocking on a background thread.
 */
@CapacitorPlugin(name = "HealthBridge")
public class HealthBridgePlugin extends Plugin {

  /**
   * Stays null when the SDK is unavailable or creation threw; requestPermissions and
   * readDailySummaries then reject, while revokePermissions resolves.
   */
  private HealthConnectClient healthClient;
  /**
   * Created once in load and reused by every requestPermissions call; launching it shows the
   * Health Connect permission screen.
   */
  private ActivityResultLauncher<Set<String>> permissionLauncher;
  /**
   * Only one call is tracked at a time: each requestPermissions call overwrites this field, and
   * the launcher callback resolves whatever call it holds when the result arrives.
   */
  private PluginCall pendingPermissionCall;

  /** The set of Health Connect permissions this app needs */
  private final Set<String> HEALTH_PERMISSIONS = new HashSet<String>() {{
    // Filled by an anonymous HashSet subclass initializer; these six read permissions are
    // requested when no type in the call maps, and the result callback walks all six to split
    // granted from denied.
    add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class)));
    add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(TotalCaloriesBurnedRecord.class)));
    add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(ExerciseSessionRecord.class)));
    add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(SleepSessionRecord.class)));
    add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(RestingHeartRateRecord.class)));
    add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(HeartRateVariabilityRmssdRecord.class)));
  }};

  @Override
  public void load() {
    // Register the Health Connect permission launcher at load time.
    permissionLauncher = getActivity().registerForActivityResult(
      PermissionController.createRequestPermissionResultContract(),
      grantedPermissions -> {
        // Drops a result that arrives with no call waiting, since there is nothing to resolve.
        if (pendingPermissionCall == null) return;

        JSArray grantedTypes = new JSArray();
        JSArray deniedTypes  = new JSArray();

        // Walks the full set rather than only what was requested, so both lists together always
        // name all six categories, each placed by whether the returned set contains its
        // permission.
        for (String perm : HEALTH_PERMISSIONS) {
          String category = permissionToCategory(perm);
          // permissionToCategory matches each of the six entries, so with the current set this
          // skip is never taken.
          if (category == null) continue;
          if (grantedPermissions.contains(perm)) {
            grantedTypes.put(category);
          } else {
            deniedTypes.put(category);
          }
        }

        JSObject result = new JSObject();
        result.put("granted", grantedTypes);
        result.put("denied",  deniedTypes);
        pendingPermissionCall.resolve(result);
        // Clearing after resolve frees the slot for the next request and keeps a later stray
        // result from resolving the same call twice.
        pendingPermissionCall = null;
      }
    );

    // Initialize Health Connect client if SDK is available
    try {
      Context ctx = getContext();
      // Any status other than SDK_AVAILABLE, such as the provider not installed or needing an
      // update, leaves healthClient null.
      int sdkStatus = HealthConnectClient.getSdkStatus(ctx);
      if (sdkStatus == HealthConnectClient.SDK_AVAILABLE) {
        healthClient = HealthConnectClient.getOrCreate(ctx);
      }
      // Otherwise healthClient stays null → isAvailable() returns false
    } catch (Exception ignored) {}
  }

  // ─────────────────────────────────────────────────────────────
  // Plugin Methods
  // ─────────────────────────────────────────────────────────────

  /**
   * isAvailable() — returns true if the Health Connect client was created.
   */
  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject result = new JSObject();
    // Reflects only whether load obtained a client; granted permissions are not checked here.
    result.put("available", healthClient != null);
    call.resolve(result);
  }

  /**
   * getPlatformName() — returns "Health Connect".
   */
  @PluginMethod
  public void getPlatformName(PluginCall call) {
    JSObject result = new JSObject();
    result.put("name", "Health Connect");
    call.resolve(result);
  }

  /**
   * requestPermissions() — launches the Health Connect permission request.
   *
   * opts.types — optional array of dataTypes to request; when none map to a
   * permission, all of this app's health permissions are requested.
   * Resolves with the granted and denied dataTypes.
   */
  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    if (healthClient == null) {
      call.reject("Health Connect not available");
      return;
    }

    // Stored before the types are parsed, so the launcher callback can find it once the user
    // answers.
    pendingPermissionCall = call;
    Set<String> requestedPermissions = new HashSet<>();
    // A missing types key becomes an empty array, which falls through to requesting all six
    // permissions.
    JSArray typesArr = call.getArray("types", new JSArray());
    try {
      for (int i = 0; i < typesArr.length(); i++) {
        // Unknown names map to null and are dropped, and duplicates collapse in the set: ["steps",
        // "foo", "steps"] requests one permission.
        String perm = categoryToPermission(typesArr.getString(i));
        if (perm != null) requestedPermissions.add(perm);
      }
    } catch (Exception e) {
      // Any element getString cannot read rejects the whole call with the parse message and no
      // launch.
      call.reject("Invalid types: " + e.getMessage());
      return;
    }
    // So an empty list and a list of only unknown names both request the whole set.
    if (requestedPermissions.isEmpty()) requestedPermissions.addAll(HEALTH_PERMISSIONS);
    // Returns at once; the answer reaches the caller later through the callback registered in
    // load.
    permissionLauncher.launch(requestedPermissions);
  }

  /**
   * readDailySummaries(startDate, endDate, types) — main health data read.
   *
   * Aggregates the requested data types for each day in the range and returns
   * a JSArray of daily summary objects.
   */
  @PluginMethod
  public void readDailySummaries(PluginCall call) {
    if (healthClient == null) {
      call.reject("Health Connect not available");
      return;
    }

    String startDateStr = call.getString("startDate", "");
    String endDateStr   = call.getString("endDate",   "");
    // The type list decides which keys each summary carries; a category not listed is left out
    // entirely rather than set to null.
    JSArray typesArr    = call.getArray("types", new JSArray());

    // Run on background thread (runBlocking within)
    new Thread(() -> {
      // A fresh thread per call keeps the blocking Health Connect calls off the plugin's calling
      // thread; separate calls each get their own thread and run side by side.
      try {
        // A date LocalDate.parse cannot read throws out to the outer catch, rejecting the whole
        // call before any day is read.
        LocalDate start = LocalDate.parse(startDateStr);
        LocalDate end   = LocalDate.parse(endDateStr);
        // Day bounds use the device's current time zone, so a day with a daylight-saving change
        // spans 23 or 25 hours.
        ZoneId zone     = ZoneId.systemDefault();

        // Build set of requested types for quick lookup
        Set<String> requestedTypes = new HashSet<>();
        for (int i = 0; i < typesArr.length(); i++) {
          // Names that match no section below are kept but add nothing to the summaries.
          requestedTypes.add(typesArr.getString(i));
        }

        JSArray summaries = new JSArray();

        // Both ends are inclusive: equal dates yield one summary, a start three days before the
        // end yields four, and a start after the end yields an empty array.
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
          Instant dayStart = day.atStartOfDay(zone).toInstant();
          // The range ends where the next day begins, so consecutive days share a boundary with no
          // gap between them.
          Instant dayEnd   = day.plusDays(1).atStartOfDay(zone).toInstant();
          TimeRangeFilter timeRange = TimeRangeFilter.between(dayStart, dayEnd);

          JSObject summary = new JSObject();
          // Date-only string
          summary.put("date", day.toString());

          // ── Steps ────────────────────────────────────────────
          if (requestedTypes.contains("steps")) {
            try {
              AggregateRequest req = new AggregateRequest(
                SetBackport.setOf(StepsRecord.COUNT_TOTAL),
                timeRange,
                Collections.emptySet()
              );
              // The lambda passes runBlocking's continuation straight into the suspend aggregate
              // call, so this thread waits for the result while the block runs on the IO
              // dispatcher.
              AggregationResult result = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, cont) -> healthClient.aggregate(req, cont)
              );
              // Null when the day has no step data; a failure in this or any other section only
              // nulls that section's keys and the loop moves on to the next section.
              Long steps = result.get(StepsRecord.COUNT_TOTAL);
              // The long total is narrowed to int for the JS value.
              summary.put("steps", steps != null ? (int) steps.longValue() : JSObject.NULL);
            } catch (Exception e) {
              summary.put("steps", JSObject.NULL);
            }
          }

          // ── Calories burned ─────────────────────────────────
          if (requestedTypes.contains("caloriesBurned")) {
            try {
              AggregateRequest req = new AggregateRequest(
                SetBackport.setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                timeRange,
                Collections.emptySet()
              );
              AggregationResult result = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, cont) -> healthClient.aggregate(req, cont)
              );
              Energy energy = result.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL);
              if (energy != null) {
                // Truncated by the int cast below, not rounded: 1834.9 kcal is reported as 1834.
                double kcal = energy.getKilocalories();
                summary.put("caloriesBurned", (int) kcal);
              } else {
                summary.put("caloriesBurned", JSObject.NULL);
              }
            } catch (Exception e) {
              summary.put("caloriesBurned", JSObject.NULL);
            }
          }

          // ── Active minutes (exercise duration) ──────────────
          if (requestedTypes.contains("activeMinutes")) {
            try {
              AggregateRequest req = new AggregateRequest(
                SetBackport.setOf(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL),
                timeRange,
                Collections.emptySet()
              );
              AggregationResult result = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, cont) -> healthClient.aggregate(req, cont)
              );
              Duration duration = result.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL);
              if (duration != null) {
                // toMinutes drops leftover seconds, so 45 min 59 s of exercise reports 45.
                summary.put("activeMinutes", (int) duration.toMinutes());
              } else {
                summary.put("activeMinutes", JSObject.NULL);
              }
            } catch (Exception e) {
              summary.put("activeMinutes", JSObject.NULL);
            }
          }

          // ── Sleep ────────────────────────────────────────────
          if (requestedTypes.contains("sleep")) {
            try {
              // After the filter come no data-origin filter, ascending time order, a page size of
              // 1000 and no page token, so a single page of up to 1000 records is read.
              ReadRecordsRequest<SleepSessionRecord> sleepReq = new ReadRecordsRequest<>(
                JvmClassMappingKt.getKotlinClass(SleepSessionRecord.class),
                timeRange,
                Collections.emptySet(),
                true,
                1000,
                null
              );
              ReadRecordsResponse<SleepSessionRecord> sleepResp = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, cont) -> healthClient.readRecords(sleepReq, cont)
              );

              // Durations are summed in milliseconds and converted to minutes at the end
              long totalSleepMs = 0, deepMs = 0, lightMs = 0, remMs = 0;
              for (SleepSessionRecord session : sleepResp.getRecords()) {
                // The whole session span counts toward the total, including awake or unclassified
                // time; stages feed only the three breakdown totals.
                Duration sessDur = Duration.between(session.getStartTime(), session.getEndTime());
                totalSleepMs += sessDur.toMillis();

                // Accumulate stage durations
                for (SleepSessionRecord.Stage stage : session.getStages()) {
                  long stageMs = Duration.between(stage.getStartTime(), stage.getEndTime()).toMillis();
                  // Stage types other than deep, light and REM, such as awake, add to no
                  // breakdown.
                  int stageType = stage.getStage();
                  if (stageType == SleepSessionRecord.STAGE_TYPE_DEEP) {
                    deepMs += stageMs;
                  } else if (stageType == SleepSessionRecord.STAGE_TYPE_LIGHT) {
                    lightMs += stageMs;
                  } else if (stageType == SleepSessionRecord.STAGE_TYPE_REM) {
                    remMs += stageMs;
                  }
                }
              }
              // Integer division truncates: 27,000,000 ms gives 450 minutes and 59,999 ms gives 0.
              // A zero sum is sent as null rather than 0, so a day without sessions or stages
              // reads as missing.
              summary.put("sleepMinutes",      totalSleepMs > 0 ? (int) (totalSleepMs / 60000L) : JSObject.NULL);
              summary.put("sleepDeepMinutes",  deepMs  > 0 ? (int) (deepMs  / 60000L) : JSObject.NULL);
              summary.put("sleepLightMinutes", lightMs > 0 ? (int) (lightMs / 60000L) : JSObject.NULL);
              summary.put("sleepRemMinutes",   remMs   > 0 ? (int) (remMs   / 60000L) : JSObject.NULL);
            } catch (Exception e) {
              summary.put("sleepMinutes",      JSObject.NULL);
              summary.put("sleepDeepMinutes",  JSObject.NULL);
              summary.put("sleepLightMinutes", JSObject.NULL);
              summary.put("sleepRemMinutes",   JSObject.NULL);
            }
          }

          // ── Resting heart rate ───────────────────────────────
          if (requestedTypes.contains("restingHeartRate")) {
            try {
              ReadRecordsRequest<RestingHeartRateRecord> hrReq = new ReadRecordsRequest<>(
                JvmClassMappingKt.getKotlinClass(RestingHeartRateRecord.class),
                timeRange,
                Collections.emptySet(),
                true,
                1000,
                null
              );
              ReadRecordsResponse<RestingHeartRateRecord> hrResp = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, cont) -> healthClient.readRecords(hrReq, cont)
              );
              // The ascending flag in the request is what puts the latest reading at the end of
              // this list.
              List<RestingHeartRateRecord> records = hrResp.getRecords();
              if (!records.isEmpty()) {
                // Use the last (most recent) resting HR reading of the day
                RestingHeartRateRecord latest = records.get(records.size() - 1);
                // The reading is narrowed to int for the JS value.
                summary.put("restingHeartRate", (int) latest.getBeatsPerMinute());
              } else {
                summary.put("restingHeartRate", JSObject.NULL);
              }
            } catch (Exception e) {
              summary.put("restingHeartRate", JSObject.NULL);
            }
          }

          // ── HRV (RMSSD) ──────────────────────────────────────
          if (requestedTypes.contains("hrv")) {
            try {
              ReadRecordsRequest<HeartRateVariabilityRmssdRecord> hrvReq = new ReadRecordsRequest<>(
                JvmClassMappingKt.getKotlinClass(HeartRateVariabilityRmssdRecord.class),
                timeRange,
                Collections.emptySet(),
                true,
                1000,
                null
              );
              ReadRecordsResponse<HeartRateVariabilityRmssdRecord> hrvResp = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, cont) -> healthClient.readRecords(hrvReq, cont)
              );
              List<HeartRateVariabilityRmssdRecord> records = hrvResp.getRecords();
              if (!records.isEmpty()) {
                // Use the most recent HRV reading of the day
                HeartRateVariabilityRmssdRecord latest = records.get(records.size() - 1);
                // Rounded to the nearest millisecond: 42.6 becomes 43 and 42.4 becomes 42.
                summary.put("hrvMs", (int) Math.round(latest.getHeartRateVariabilityMillis()));
              } else {
                summary.put("hrvMs", JSObject.NULL);
              }
            } catch (Exception e) {
              summary.put("hrvMs", JSObject.NULL);
            }
          }

          // Appended even when every requested section failed, so a resolved array has one entry
          // per day in date order.
          summaries.put(summary);
        }

        // Resolve with all daily summaries
        JSObject resultObj = new JSObject();
        resultObj.put("summaries", summaries);
        // Resolves once after all days are done; an exception outside the per-section catches
        // rejects the whole call instead.
        call.resolve(resultObj);

      } catch (Exception e) {
        call.reject("Failed to read summaries: " + e.getMessage());
      }
    }).start();
  }

  /**
   * revokePermissions() — Uses HealthConnectClient.permissionController.revokeAllPermissions().
   * Revokes ALL Health Connect permissions for this app; resolves even if revoking fails.
   */
  @PluginMethod
  public void revokePermissions(PluginCall call) {
    if (healthClient == null) {
      // Resolves with no data when Health Connect is unavailable, the same shape as after a
      // revoke.
      call.resolve();
      return;
    }

    new Thread(() -> {
      try {
        BuildersKt.runBlocking(Dispatchers.getIO(),
          (scope, cont) -> healthClient.getPermissionController().revokeAllPermissions(cont)
        );
      } catch (Exception ignored) {}
      // Reached whether or not revocation succeeded, since its exceptions are swallowed above, so
      // the result does not show which happened.
      call.resolve();
    }).start();
  }

  /**
   * openAppHealthSettings() — opens Health Connect's settings screen,
   * falling back to the app's system settings page.
   */
  @PluginMethod
  public void openAppHealthSettings(PluginCall call) {
    try {
      Context ctx = getContext();
      // startActivity throws when no app handles this action, which sends control to the fallback
      // below.
      Intent intent = new Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS");
      // Needed because the intent starts from a Context rather than an Activity, which has no task
      // of its own to join.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
      JSObject result = new JSObject();
      result.put("opened", true);
      call.resolve(result);
    } catch (Exception e) {
      // Fall back to the app's system settings page.
      try {
        Context ctx = getContext();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI selects this app's own detail page in system settings.
        intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        JSObject result = new JSObject();
        result.put("opened", true);
        call.resolve(result);
      } catch (Exception e2) {
        // The call is never rejected; opened false tells the caller neither screen could start.
        JSObject result = new JSObject();
        result.put("opened", false);
        call.resolve(result);
      }
    }
  }

  // ─────────────────────────────────────────────────────────────
  // Helpers
  // ─────────────────────────────────────────────────────────────

  /** Maps our internal dataType identifier to a Health Connect permission string */
  private String categoryToPermission(String type) {
    // Matches exact, case-sensitive names only, the same six that readDailySummaries checks;
    // anything else returns null so requestPermissions drops it.
    switch (type) {
      case "steps":            return HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class));
      case "caloriesBurned":   return HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(TotalCaloriesBurnedRecord.class));
      case "activeMinutes":    return HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(ExerciseSessionRecord.class));
      case "sleep":            return HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(SleepSessionRecord.class));
      case "restingHeartRate": return HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(RestingHeartRateRecord.class));
      case "hrv":              return HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(HeartRateVariabilityRmssdRecord.class));
      default:                 return null;
    }
  }

  /** Maps a Health Connect permission string back to our internal dataType identifier */
  private String permissionToCategory(String permission) {
    // Inverse of categoryToPermission; a string outside the six returns null, which the result
    // callback skips.
    if (permission.equals(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class)))) return "steps";
    if (permission.equals(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(TotalCaloriesBurnedRecord.class)))) return "caloriesBurned";
    if (permission.equals(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(ExerciseSessionRecord.class)))) return "activeMinutes";
    if (permission.equals(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(SleepSessionRecord.class)))) return "sleep";
    if (permission.equals(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(RestingHeartRateRecord.class)))) return "restingHeartRate";
    if (permission.equals(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(HeartRateVariabilityRmssdRecord.class)))) return "hrv";
    return null;
  }
}
