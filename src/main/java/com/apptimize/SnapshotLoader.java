/*
 * Serializes a StateSnapshot to one JSON string stored under a single database key, and parses it
 * back. save writes the context, the two value maps, the counters, the ids, the keys and the
 * active experiments as fields of one object; load reads the same fields and rebuilds the snapshot
 * with the runner. Any parse failure is logged, reported as INVALID_JSON to the runner's store,
 * and turns into a null result, the same as when nothing is stored.
 */
package com.apptimize;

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
 * Keeps the last processed {@link StateSnapshot} in the database and reads it back.
 */
final class SnapshotLoader {
   private static final String TAG = SnapshotLoader.class.getSimpleName();
   /**
    * Every save replaces the row under this one key, so only the latest snapshot is kept.
    */
   private static final String KEY = "snapshot";
   private static final String KEY_CONTEXT = "context";
   private static final String KEY_EXPERIMENTS = "experiments";
   private static final String KEY_FEATURES = "features";
   private static final String KEY_COUNTERS = "counters";
   private static final String KEY_IDS = "ids";
   private static final String KEY_KEYS = "keys";
   private static final String KEY_EVENTS = "events";

   private SnapshotLoader() {
   }

   /** The stored snapshot, or null when there is none or it cannot be read. */
   static StateSnapshot load(Database database, ReentrantTaskRunner runner) {
      String stored = StateStore.read(database, KEY);
      if (stored == null) {
         return null;
      }
      try {
         JSONObject json = new JSONObject(stored);
         Map<String, Long> counters = new HashMap<String, Long>();
         // Field names become the counter names, and each value must be readable as a long or
         // getLong throws and the whole load fails.
         JSONObject countersJson = json.getJSONObject(KEY_COUNTERS);
         Iterator<String> names = countersJson.keys();
         while (names.hasNext()) {
            String name = names.next();
            counters.put(name, countersJson.getLong(name));
         }
         Set<Long> ids = new HashSet<Long>();
         // Repeated ids or keys in the stored arrays collapse into one entry of the set.
         JSONArray idsJson = json.getJSONArray(KEY_IDS);
         for (int index = 0; index < idsJson.length(); index++) {
            ids.add(idsJson.getLong(index));
         }
         Set<String> keys = new HashSet<String>();
         JSONArray keysJson = json.getJSONArray(KEY_KEYS);
         for (int index = 0; index < keysJson.length(); index++) {
            keys.add(keysJson.getString(index));
         }
         // All seven fields are required, because getJSONObject and getJSONArray throw on a
         // missing field, so a snapshot missing any of them gives null rather than a partial
         // state.
         return new StateSnapshot(EventRecord.fromJson(json.getJSONObject(KEY_CONTEXT), runner),
               readValues(json.getJSONObject(KEY_EXPERIMENTS), runner), readValues(json.getJSONObject(KEY_FEATURES), runner),
               counters, ids, keys, ActiveExperiment.fromJsonArray(json.getJSONArray(KEY_EVENTS)));
      } catch (JSONException e) {
         Logger.warn(TAG, e.toString());
         runner.getStore().report(ErrorCode.INVALID_JSON, e);
      } catch (MissingValueException e) {
         Logger.warn(TAG, e.toString());
         runner.getStore().report(ErrorCode.INVALID_JSON, e);
      } catch (RuntimeException e) {
         Logger.warn(TAG, e.toString());
         runner.getStore().report(ErrorCode.INVALID_JSON, e);
      }
      return null;
   }

   /** Stores the snapshot, replacing the one stored before. */
   static void save(Database database, StateSnapshot snapshot) {
      try {
         JSONObject json = new JSONObject();
         json.put(KEY_CONTEXT, snapshot.getEvent().toJson());
         json.put(KEY_EXPERIMENTS, writeValues(snapshot.getVariables()));
         json.put(KEY_FEATURES, writeValues(snapshot.getFlagVariables()));
         // The counters map is written as a JSON object of name to number, the form that load
         // reads back with getLong.
         json.put(KEY_COUNTERS, new JSONObject(snapshot.getExperimentIds()));
         json.put(KEY_IDS, new JSONArray(snapshot.getIds()));
         json.put(KEY_KEYS, new JSONArray(snapshot.getKeys()));
         json.put(KEY_EVENTS, ActiveExperiment.toJsonArray(snapshot.getActiveExperiments()));
         // The write happens only after every field has been built, so a JSONException leaves the
         // previously stored snapshot in place.
         StateStore.write(database, KEY, json.toString());
      } catch (JSONException e) {
         Logger.warn(TAG, e.toString());
      }
   }

   private static Map<String, ExperimentValue> readValues(JSONObject json, ReentrantTaskRunner runner)
         throws JSONException {
      Map<String, ExperimentValue> values = new HashMap<String, ExperimentValue>();
      Iterator<String> names = json.keys();
      while (names.hasNext()) {
         String name = names.next();
         Value value = Value.fromJson(json.getJSONObject(name), runner);
         // Each stored value must parse to an ExperimentValue; any other Value kind fails the
         // whole read, with the entry's name as the message.
         if (!(value instanceof ExperimentValue)) {
            throw new JSONException(name);
         }
         values.put(name, (ExperimentValue)value);
      }
      return values;
   }

   private static JSONObject writeValues(Map<String, ExperimentValue> values) throws JSONException {
      JSONObject json = new JSONObject();
      for (Map.Entry<String, ExperimentValue> entry : values.entrySet()) {
         json.put(entry.getKey(), entry.getValue().toJson());
      }
      return json;
   }
}
