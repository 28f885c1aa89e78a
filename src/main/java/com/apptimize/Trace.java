/*
 * Holds a tag and a start time from System.nanoTime, and logs the elapsed time at debug level when
 * onComplete runs.
 */
package com.apptimize;

/**
 * A stretch of work begun by {@link Tracing#begin()}; {@link #onComplete()} logs how long it took.
 */
final class Trace implements Callback {
   private final String tag;
   private final long startNanos;

   Trace(String tag, long startNanos) {
      this.tag = tag;
      this.startNanos = startNanos;
   }

   @Override
   public void onComplete() {
      // Integer division truncates, so 2,999,999 ns elapsed logs "2 ms".
      Logger.debug(tag, (System.nanoTime() - startNanos) / 1000000L + " ms");
   }
}
