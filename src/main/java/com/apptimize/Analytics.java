/*
 * Gates debug logging on init. init stores the runner and the application context, and logStep
 * writes to DebugLog only once both are set, so steps logged before init are dropped.
 */
package com.apptimize;

import android.content.Context;

/**
 * Diagnostics of developer mode: once {@link #init} has run (developer mode is on), {@link #logStep(String)} notes a
 * step of the dashboard session in the debug log.
 */
final class Analytics {
   private static volatile Context context;
   private static volatile ReentrantTaskRunner taskRunner;

   private Analytics() {
   }

   static void init(ReentrantTaskRunner runner, Context appContext) {
      taskRunner = runner;
      context = appContext.getApplicationContext();
   }

   /** Notes a step, when developer mode is on. */
   static void logStep(String step) {
      if (context != null && taskRunner != null) {
         DebugLog.log(step);
      }
   }
}
