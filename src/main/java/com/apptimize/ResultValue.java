/*
 * An immutable pair of an experiment id and its metrics. The constructor copies the map into a
 * read-only one, so neither the caller nor users of getMetrics can change it afterwards.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The results recorded for one experiment: its id and the metric values by name.
 */
final class ResultValue {
   private final long experimentId;
   private final Map<String, Double> metrics;

   ResultValue(long experimentId, Map<String, Double> metrics) {
      this.experimentId = experimentId;
      this.metrics = Collections.unmodifiableMap(new HashMap<String, Double>(metrics));
   }

   long getExperimentId() {
      return experimentId;
   }

   Map<String, Double> getMetrics() {
      return metrics;
   }
}
