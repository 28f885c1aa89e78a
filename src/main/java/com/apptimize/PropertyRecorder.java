/*
 * Static log of the last setter seen for each property, kept under the class lock.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records which setter touched which property of a tracked view (on when RecordingFlags.enabled).
 */
final class PropertyRecorder {
   private static final String TAG = PropertyRecorder.class.getSimpleName();
   /**
    * Insertion-ordered, so recording a property again replaces its method but keeps its place.
    */
   private static final Map<Property<?, ?, ?>, Method> recorded = new LinkedHashMap<Property<?, ?, ?>, Method>();

   private PropertyRecorder() {
   }

   static synchronized void record(Property property, Method method) {
      recorded.put(property, method);
      Logger.verbose(TAG, property.getName() + ' ' + method);
   }
}
