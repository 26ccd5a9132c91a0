/*
 * Stands in for Health Connect under Robolectric. Its results are shaped like the real ones, but
 * it keeps fewer rules than the phone's service.
 */
package com.elnelin.app.stubs;

import android.app.Application;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthPermissions;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.internal.datatypes.utils.RecordMapper;
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper;
import android.os.OutcomeReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

/**
 * Stand-in for the phone's Health Connect service: the three HealthConnectManager methods that the
 * connect-client library calls, over an in-memory list of the records that apps inserted. Reads
 * and aggregates take the records whose (start) time lies in the requested range, and need the
 * read permission of each record type.
 */
@Implements(value = HealthConnectManager.class, minSdk = 34)
public class ShadowHealthConnectManager {
   private static final List<Record> records = new ArrayList<>();
   private static Application owner;
   private static long lastId;

   @Implementation
   protected void insertRecords(List<Record> inserted, Executor executor,
         OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
      synchronized (records) {
         for (Record record : inserted) {
            // Ids here are counting numbers that keep rising across tests in one process, not the
            // service's UUIDs. No write permission is checked, unlike on the phone.
            record.getMetadata().setId(String.valueOf(++lastId));
            stored().add(record);
         }
      }
      executor.execute(() -> callback.onResult(new InsertRecordsResponse(inserted)));
   }

   @Implementation
   protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
         OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
      if (refuses(List.of(RecordMapper.getInstance().getRecordType(request.getRecordType())), executor, callback)) {
         return;
      }
      // Only filter-based requests work here, and a request by ids fails on this cast. Page size
      // and sort direction are ignored, so every match comes back ascending in one page, with -1
      // as its token.
      TimeRangeFilter range = ((ReadRecordsRequestUsingFilters<T>) request).getTimeRangeFilter();
      List<T> found = inRange(range).stream()
         .filter(request.getRecordType()::isInstance)
         .map(request.getRecordType()::cast)
         .sorted(Comparator.comparing(ShadowHealthConnectManager::time))
         .collect(Collectors.toList());
      executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(found, -1)));
   }

   @Implementation
   protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
         OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
      if (refuses(request.getAggregationTypes().stream()
            .flatMap(type -> type.getApplicableRecordTypeIds().stream()).collect(Collectors.toList()),
            executor, callback)) {
         return;
      }
      List<Record> candidates = inRange(request.getTimeRangeFilter());
      Map<Integer, AggregateResult<?>> results = new HashMap<>();
      for (AggregationType<T> type : request.getAggregationTypes()) {
         List<Record> matching = candidates.stream()
            .filter(record -> type.getApplicableRecordTypeIds().contains(record.getRecordType()))
            .collect(Collectors.toList());
         // A type with no data is left out, and the client reports it as null.
         if (matching.isEmpty()) continue;
         // On the phone, the service stamps the inserting app's package as the record's origin.
         // This stub keeps whatever origin the record already carried.
         results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(total(type, matching))
            .setDataOrigins(matching.stream()
               .map(record -> record.getMetadata().getDataOrigin().getPackageName())
               .filter(Objects::nonNull).distinct().collect(Collectors.toList())));
      }
      executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
   }

   private static Object total(AggregationType<?> type, List<Record> matching) {
      if (type == StepsRecord.STEPS_COUNT_TOTAL) {
         return matching.stream().mapToLong(record -> ((StepsRecord) record).getCount()).sum();
      }
      if (type == TotalCaloriesBurnedRecord.ENERGY_TOTAL) {
         return Energy.fromCalories(matching.stream()
            .mapToDouble(record -> ((TotalCaloriesBurnedRecord) record).getEnergy().getInCalories()).sum());
      }
      if (type == ExerciseSessionRecord.EXERCISE_DURATION_TOTAL) {
         return matching.stream().mapToLong(record -> Duration.between(
            ((IntervalRecord) record).getStartTime(), ((IntervalRecord) record).getEndTime()).toMillis()).sum();
      }
      // Only these three aggregations exist here. Any other aggregation throws, where the service
      // would compute it.
      throw new UnsupportedOperationException("aggregation " + type.getAggregationTypeIdentifier());
   }

   /**
    * As on the phone, reading a record type needs its read permission; without one, the call
    * answers with a security error.
    */
   private static boolean refuses(List<Integer> recordTypes, Executor executor,
         OutcomeReceiver<?, HealthConnectException> callback) {
      for (int recordType : recordTypes) {
         String permission = HealthPermissions.getHealthReadPermission(
            RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(recordType));
         if (RuntimeEnvironment.getApplication().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            executor.execute(() -> callback.onError(
               new HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't have " + permission)));
            return true;
         }
      }
      return false;
   }

   private static List<Record> inRange(TimeRangeFilter filter) {
      // A local-time range filter, which the service also accepts, fails on this cast.
      TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
      synchronized (records) {
         return stored().stream()
            .filter(record -> !time(record).isBefore(range.getStartTime()) && time(record).isBefore(range.getEndTime()))
            .collect(Collectors.toList());
      }
   }

   private static Instant time(Record record) {
      return record instanceof IntervalRecord
         ? ((IntervalRecord) record).getStartTime()
         : ((InstantRecord) record).getTime();
   }

   /** Robolectric resets no custom shadow: the store empties itself for each new application. */
   private static List<Record> stored() {
      if (owner != RuntimeEnvironment.getApplication()) {
         records.clear();
         owner = RuntimeEnvironment.getApplication();
      }
      return records;
   }
}
