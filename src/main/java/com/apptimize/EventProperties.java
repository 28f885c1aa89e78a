/*
 * Names the kinds of tracked events and gives each a lowercase key and a metric-name prefix.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The kind of a tracked event. SYSTEM and INTERNAL events are not counted as metrics; KEYED and GROUPED events are
 * counted under a name composed from their properties.
 */
enum EventProperties {
   CUSTOM,
   SYSTEM,
   INTERNAL,
   KEYED,
   GROUPED;

   /** @return the kind's name as the dashboard and the stored events give it */
   String getKey() {
      // Locale.US keeps the result the same on every device locale, for example KEYED becomes
      // keyed.
      return name().toLowerCase(Locale.US);
   }

   /** @return the prefix of the metric names counted for events of this kind */
   String getV3Prefix() {
      // For example, GROUPED gives the prefix grouped:.
      return getKey() + ":";
   }
}
