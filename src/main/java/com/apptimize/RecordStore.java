/*
 * Two maps keep a first-seen time for each id and for each inclusive [min, max] range. Every
 * method takes the store's lock, so callers on different threads see one consistent history. A
 * later record never overwrites an earlier time, and nothing is ever removed. The getters hand out
 * copies, so callers can iterate them without holding the lock.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link SnapshotTracker}'s history: the ids it has seen, and the id ranges, each with the time it was first recorded.
 */
final class RecordStore {

   /** id -> time first recorded */
   private final Map<Long, Long> recorded = new HashMap<Long, Long>();

   /** [min, max] -> time first recorded */
   private final Map<List<Long>, Long> ranges = new HashMap<List<Long>, Long>();

   RecordStore() {
   }

   /** Records the ids not recorded yet; returns true if there was one. */
   synchronized boolean recordIds(Set<Long> ids, long time) {
      if (ids == null) {
         return false;
      }
      boolean changed = false;
      // Null ids are skipped, and an id already present keeps its first time. Recording {5, 7} at
      // t=100 and then {7, 9} at t=200 leaves 5 and 7 at 100, adds 9 at 200, and returns true both
      // times.
      for (Long id : ids) {
         if (id != null && !recorded.containsKey(id)) {
            recorded.put(id, time);
            changed = true;
         }
      }
      return changed;
   }

   /** Records the range [min, max] unless a recorded range covers it; returns true if it was recorded. */
   synchronized boolean recordRange(long min, long max, long time) {
      // Only containment is checked. With [10, 20] stored, [12, 15] is refused, while the
      // overlapping [15, 25] is stored and [10, 20] stays as well.
      for (List<Long> range : ranges.keySet()) {
         if (range.get(0) <= min && max <= range.get(1)) {
            return false;
         }
      }
      ranges.put(Arrays.asList(min, max), time);
      return true;
   }

   /** true if the value was recorded as an id or lies in a recorded range */
   synchronized boolean contains(long value) {
      if (recorded.containsKey(value)) {
         return true;
      }
      for (List<Long> range : ranges.keySet()) {
         if (range.get(0) <= value && value <= range.get(1)) {
            return true;
         }
      }
      return false;
   }

   /** a copy of the recorded ids, id -> time */
   synchronized Map<Long, Long> getRecorded() {
      return new HashMap<Long, Long>(recorded);
   }

   /** a copy of the recorded ranges, [min, max] -> time */
   synchronized Map<List<Long>, Long> getRanges() {
      return new HashMap<List<Long>, Long>(ranges);
   }
}
