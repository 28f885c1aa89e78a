/*
 * Starts traces that all log under the tag "Tracing", reading the start time at the moment begin
 * is called.
 */
package com.apptimize;

/**
 * Times a stretch of the SDK's work, such as its initialization, in the log.
 */
final class Tracing {
   private static final String TAG = Tracing.class.getSimpleName();

   private Tracing() {
   }

   /** Starts timing; the returned trace logs the elapsed time when completed. */
   static Trace begin() {
      return new Trace(TAG, System.nanoTime());
   }
}
