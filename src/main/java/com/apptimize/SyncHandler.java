/*
 * Turns the tracker store's recorded ids and id ranges into a JSON string, and merges such a
 * string back into the store. Both directions hold the tracker's lock while they touch the store,
 * so they do not interleave with other code synchronized on the tracker. A restore adds to the
 * current history rather than replacing it.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes {@link SnapshotTracker}'s history ({@link RecordStore}) to JSON for {@link SyncScheduler}, and merges a
 * stored history back into it.
 */
final class SyncHandler {
   private static final String TAG = SyncHandler.class.getSimpleName();
   private static final String KEY_IDS = "ids";
   private static final String KEY_RANGES = "ranges";

   private final SnapshotTracker tracker;

   SyncHandler(SnapshotTracker tracker) {
      this.tracker = tracker;
   }

   /** the tracker's history as JSON: {"ids": {id: time}, "ranges": [[min, max, time]]} */
   String save() throws JSONException {
      Map<Long, Long> recorded;
      Map<List<Long>, Long> ranges;
      // Only the store reads happen under the lock; the JSON is built after the lock is released.
      synchronized (tracker) {
         recorded = tracker.store.getRecorded();
         ranges = tracker.store.getRanges();
      }
      JSONObject ids = new JSONObject();
      for (Map.Entry<Long, Long> entry : recorded.entrySet()) {
         // Ids become string field names because JSON object keys are strings, and restore parses
         // them back with Long.valueOf.
         ids.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
      }
      JSONArray rangeList = new JSONArray();
      for (Map.Entry<List<Long>, Long> entry : ranges.entrySet()) {
         JSONArray range = new JSONArray();
         // A range key is a two-element list of min and max, so each range becomes [min, max,
         // time], e.g. min 1, max 5 and time 2000 give [1,5,2000].
         range.put(entry.getKey().get(0).longValue());
         range.put(entry.getKey().get(1).longValue());
         range.put(entry.getValue().longValue());
         rangeList.put(range);
      }
      JSONObject json = new JSONObject();
      json.put(KEY_IDS, ids);
      json.put(KEY_RANGES, rangeList);
      return json.toString();
   }

   /** Merges a history written by {@link #save()} into the tracker's. */
   void restore(String stored) {
      try {
         JSONObject json = new JSONObject(stored);
         synchronized (tracker) {
            JSONObject ids = json.optJSONObject(KEY_IDS);
            if (ids != null) {
               Iterator<String> keys = ids.keys();
               while (keys.hasNext()) {
                  String id = keys.next();
                  // Each id is recorded on its own with its own time, e.g. {"7":1000} becomes
                  // recordIds({7}, 1000).
                  tracker.store.recordIds(Collections.singleton(Long.valueOf(id)), ids.getLong(id));
               }
            }
            JSONArray ranges = json.optJSONArray(KEY_RANGES);
            if (ranges != null) {
               for (int i = 0; i < ranges.length(); i++) {
                  JSONArray range = ranges.getJSONArray(i);
                  tracker.store.recordRange(range.getLong(0), range.getLong(1), range.getLong(2));
               }
            }
         }
      } catch (JSONException e) {
         Logger.warn(TAG, e.toString());
      } catch (NumberFormatException e) {
         Logger.warn(TAG, e.toString());
      }
   }
}
