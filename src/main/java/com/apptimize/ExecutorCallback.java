package com.apptimize;

/**
 * Callback registered with the SDK executor ({@code ConfigRegistry.setCallback}) before {@code start()}.
 */
interface ExecutorCallback {

   /** The executor granted the start: go on with the pending work. */
   void execute();

   /** The start cannot be granted now: try again later. */
   void reschedule();
}
