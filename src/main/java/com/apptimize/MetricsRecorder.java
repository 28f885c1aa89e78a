/*
 * Keeps three things in memory: the active and retired maps (experiment id to metric name to
 * value), the set of participated ids and a sequence number, all serialized into one JSON row of
 * the metrics table. Every synchronized method first loads that row lazily, then changes memory
 * and saves the whole state back. Values accumulate only for experiments that are both active and
 * participated. currentBatch snapshots the values for upload, and markUploaded subtracts what was
 * sent, so values recorded in between survive.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metrics of the experiments the user takes part in: per experiment, the counts and values of the tracked
 * events ({@link #recordValue}) and the sums of the tracked metrics ({@link #recordSum}), with the sequence number of
 * the next upload. The active experiments take new values; retired ones are kept until uploaded. Kept in the database.
 */
final class MetricsRecorder {
   private static final String TAG = MetricsRecorder.class.getSimpleName();

   static final String TABLE = "metrics";
   static final String COLUMN_KEY = "key";
   static final String COLUMN_VALUE = "value";
   static final String STATE_KEY = "state";
   /** Prefix of the metrics that {@link #recordSum} adds to. */
   static final String SUM_PREFIX = "sum:";

   private static final String JSON_ACTIVE = "active";
   private static final String JSON_RETIRED = "retired";
   private static final String JSON_PARTICIPATED = "participated";
   private static final String JSON_SEQUENCE = "sequence";
   private static final String JSON_ID = "id";
   private static final String JSON_METRICS = "metrics";

   private final ObjectSource dbProvider;
   private final ReentrantTaskRunner taskRunner;

   /**
    * apply replaces both maps wholesale instead of merging into them.
    */
   private Map<Long, Map<String, Double>> active = new HashMap<Long, Map<String, Double>>();
   private Map<Long, Map<String, Double>> retired = new HashMap<Long, Map<String, Double>>();
   private final Set<Long> participated = new HashSet<Long>();
   /**
    * Apart from loading, only markUploaded changes it, and never downward.
    */
   private long sequenceNumber;
   /**
    * loaded is never cleared, so the row is read at most once per instance; shutdown permanently
    * stops saving and adding.
    */
   private boolean loaded;
   private boolean shutdown;

   MetricsRecorder(ObjectSource dbProvider, ReentrantTaskRunner taskRunner) {
      this.dbProvider = dbProvider;
      this.taskRunner = taskRunner;
   }

   /** The metrics as they stand, with the current sequence number. */
   synchronized EventBatch currentBatch() {
      load();
      Map<Long, ResultValue> activeValues = new HashMap<Long, ResultValue>();
      for (Map.Entry<Long, Map<String, Double>> entry : active.entrySet()) {
         activeValues.put(entry.getKey(), new ResultValue(entry.getKey(), entry.getValue()));
      }
      List<ResultValue> retiredValues = new ArrayList<ResultValue>();
      for (Map.Entry<Long, Map<String, Double>> entry : retired.entrySet()) {
         retiredValues.add(new ResultValue(entry.getKey(), entry.getValue()));
      }
      return new EventBatch(activeValues, retiredValues, sequenceNumber);
   }

   synchronized long getSequenceNumber() {
      load();
      return sequenceNumber;
   }

   /**
    * Takes the experiments' results after a refresh: {@code active} by experiment id take new values, {@code retired}
    * are only kept until uploaded.
    */
   synchronized void apply(List<ResultValue> retiredValues, Map<Long, ResultValue> activeValues) {
      load();
      // Both maps are rebuilt from the arguments, so an experiment missing from activeValues loses
      // its unsent values; an id given as both active and retired stays only active.
      Map<Long, Map<String, Double>> newActive = new HashMap<Long, Map<String, Double>>();
      for (Map.Entry<Long, ResultValue> entry : activeValues.entrySet()) {
         newActive.put(entry.getKey(), new HashMap<String, Double>(entry.getValue().getMetrics()));
      }
      Map<Long, Map<String, Double>> newRetired = new HashMap<Long, Map<String, Double>>();
      for (ResultValue value : retiredValues) {
         if (!newActive.containsKey(value.getExperimentId())) {
            newRetired.put(value.getExperimentId(), new HashMap<String, Double>(value.getMetrics()));
         }
      }
      active = newActive;
      retired = newRetired;
      save();
   }

   /** The user took part in the experiment: its metrics count from now on. */
   synchronized void recordParticipation(long experimentId) {
      // Participation is never removed; an experiment that is already active keeps its values, and
      // a new one starts with an empty map.
      load();
      participated.add(experimentId);
      if (!active.containsKey(experimentId)) {
         active.put(experimentId, new HashMap<String, Double>());
      }
      save();
   }

   /** Adds the value to the event's metric in each experiment the user takes part in. */
   synchronized void recordValue(String name, double value) {
      add(name, value);
   }

   /** Adds the value to the metric's sum in each experiment the user takes part in. */
   synchronized void recordSum(String name, double value) {
      add(SUM_PREFIX + name, value);
   }

   private void add(String key, double value) {
      load();
      // After shutdown, values are dropped silently, though load still runs.
      if (shutdown) {
         return;
      }
      for (Map.Entry<Long, Map<String, Double>> entry : active.entrySet()) {
         // Example: with active {7: {buy: 2.0}, 8: {}} and participated {7}, recordValue("buy", 3)
         // makes 7's buy 5.0 and leaves 8 untouched; recordSum("buy", 3) would add to "sum:buy"
         // instead.
         if (participated.contains(entry.getKey())) {
            Double current = entry.getValue().get(key);
            entry.getValue().put(key, (current == null ? 0.0 : current) + value);
         }
      }
      save();
   }

   /** The batch was uploaded: its values are taken off, and the next upload gets the next sequence number. */
   synchronized void markUploaded(EventBatch batch) {
      load();
      // Subtracting rather than clearing keeps values recorded after the batch was taken: buy at
      // 5.0 with 3.0 uploaded leaves 2.0.
      for (ResultValue value : batch.getCachedValues().values()) {
         subtract(active, value);
      }
      for (ResultValue value : batch.getValues()) {
         subtract(retired, value);
         Map<String, Double> left = retired.get(value.getExperimentId());
         // Emptied retired experiments are removed, but an emptied active experiment keeps its
         // empty map so add still reaches it.
         if (left != null && left.isEmpty()) {
            retired.remove(value.getExperimentId());
         }
      }
      // max keeps the number from going back when an older batch is marked late: with current 5, a
      // batch numbered 3 leaves 5 and a batch numbered 5 makes 6.
      sequenceNumber = Math.max(sequenceNumber, batch.getSequenceNumber() + 1);
      save();
   }

   private static void subtract(Map<Long, Map<String, Double>> metrics, ResultValue uploaded) {
      Map<String, Double> current = metrics.get(uploaded.getExperimentId());
      if (current == null) {
         return;
      }
      // Only metrics already present are reduced; a metric that reaches exactly 0.0 is removed,
      // and any other remainder, even a negative one, is stored.
      for (Map.Entry<String, Double> entry : uploaded.getMetrics().entrySet()) {
         Double value = current.get(entry.getKey());
         if (value != null) {
            double left = value - entry.getValue();
            if (left == 0.0) {
               current.remove(entry.getKey());
            } else {
               current.put(entry.getKey(), left);
            }
         }
      }
   }

   /** Saves the metrics and takes no more values. */
   synchronized void shutdown() {
      // Saving must come before setting the flag, since save does nothing once shutdown is true.
      // After this, apply, recordParticipation and markUploaded still change memory but never
      // persist.
      if (!shutdown) {
         save();
         shutdown = true;
      }
   }

   private SQLiteDatabase database() {
      SQLiteDatabase db = dbProvider.get().getWritableDatabase();
      // The table is created on every access if missing, so load and save never depend on an
      // earlier setup step.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, " + COLUMN_VALUE
            + " TEXT)");
      return db;
   }

   private void load() {
      if (loaded) {
         return;
      }
      // loaded is set before the query, so a missing row or bad JSON is not retried; with no row,
      // the empty defaults stand.
      loaded = true;
      Cursor cursor = database().query(TABLE, new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?",
            new String[] { STATE_KEY }, null, null, null);
      try {
         if (!cursor.moveToFirst()) {
            return;
         }
         // Fields are assigned one by one as each parses. Bad JSON in retired therefore leaves
         // sequence and active already replaced and participated possibly partly filled, and the
         // error is reported as INVALID_JSON.
         JSONObject state = new JSONObject(cursor.getString(0));
         sequenceNumber = state.optLong(JSON_SEQUENCE, 0L);
         active = readMetrics(state.optJSONArray(JSON_ACTIVE));
         retired = readMetrics(state.optJSONArray(JSON_RETIRED));
         JSONArray ids = state.optJSONArray(JSON_PARTICIPATED);
         for (int i = 0; ids != null && i < ids.length(); i++) {
            participated.add(ids.getLong(i));
         }
      } catch (JSONException e) {
         taskRunner.getStore().report(ErrorCode.INVALID_JSON, e);
      } finally {
         cursor.close();
      }
   }

   private void save() {
      if (shutdown) {
         return;
      }
      try {
         JSONObject state = new JSONObject();
         state.put(JSON_SEQUENCE, sequenceNumber);
         state.put(JSON_ACTIVE, writeMetrics(active));
         state.put(JSON_RETIRED, writeMetrics(retired));
         JSONArray ids = new JSONArray();
         for (Long id : participated) {
            ids.put(id.longValue());
         }
         state.put(JSON_PARTICIPATED, ids);
         ContentValues values = new ContentValues();
         values.put(COLUMN_KEY, STATE_KEY);
         values.put(COLUMN_VALUE, state.toString());
         // CONFLICT_REPLACE overwrites the single state row instead of adding rows.
         database().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
      } catch (JSONException e) {
         // A JSON failure here, such as a NaN or infinite value that org.json refuses, skips the
         // write and is only logged, so the previous row stays.
         Logger.warn(TAG, String.valueOf(e), e);
      }
   }

   private static JSONArray writeMetrics(Map<Long, Map<String, Double>> metrics) throws JSONException {
      JSONArray array = new JSONArray();
      for (Map.Entry<Long, Map<String, Double>> entry : metrics.entrySet()) {
         JSONObject values = new JSONObject();
         for (Map.Entry<String, Double> metric : entry.getValue().entrySet()) {
            values.put(metric.getKey(), metric.getValue().doubleValue());
         }
         JSONObject item = new JSONObject();
         item.put(JSON_ID, entry.getKey().longValue());
         item.put(JSON_METRICS, values);
         array.put(item);
      }
      return array;
   }

   private static Map<Long, Map<String, Double>> readMetrics(JSONArray array) throws JSONException {
      Map<Long, Map<String, Double>> metrics = new HashMap<Long, Map<String, Double>>();
      for (int i = 0; array != null && i < array.length(); i++) {
         JSONObject item = array.getJSONObject(i);
         // Each item must carry both an id and metrics; a missing one throws, and the load stops
         // there.
         JSONObject values = item.getJSONObject(JSON_METRICS);
         Map<String, Double> map = new HashMap<String, Double>();
         for (Iterator<String> keys = values.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, values.getDouble(key));
         }
         metrics.put(item.getLong(JSON_ID), map);
      }
      return metrics;
   }
}
