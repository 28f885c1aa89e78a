/*
 * Holds an unchanging snapshot of experiment results for one upload: results keyed by experiment
 * id, a list of further results, and the metrics sequence number.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A batch of experiment results: the results by experiment id, the list of results to report, and the sequence
 * number of the metrics they were taken at (-1 when the batch was not taken from the metrics store).
 */
final class EventBatch {
   private final Map<Long, ResultValue> cachedValues;
   private final List<ResultValue> values;
   private final long sequenceNumber;

   EventBatch(Map<Long, ResultValue> cachedValues, List<ResultValue> values, long sequenceNumber) {
      // The constructor copies both collections, so later changes to the caller's map or list do
      // not show. The getters return read-only views, which throw UnsupportedOperationException on
      // change. A null argument throws NullPointerException in the copy.
      this.cachedValues = Collections.unmodifiableMap(new HashMap<Long, ResultValue>(cachedValues));
      this.values = Collections.unmodifiableList(new ArrayList<ResultValue>(values));
      this.sequenceNumber = sequenceNumber;
   }

   List<ResultValue> getValues() {
      return values;
   }

   Map<Long, ResultValue> getCachedValues() {
      return cachedValues;
   }

   long getSequenceNumber() {
      return sequenceNumber;
   }
}
