/*
 * Turns each report into an internal event on a SessionManager, or queues it until attach supplies
 * one. Every report variant builds a fresh properties map, logs it at debug level and goes through
 * send. The lock guards only the manager and the pending list, and events are logged outside it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's status reporter: problems and notable states, by {@link ErrorCode}, go to the session as internal
 * events. Reports made before a session is attached are kept and sent on {@link #attach(SessionManager)}.
 */
final class TaskExecutor {
   static int flag;

   private static final String TAG = TaskExecutor.class.getSimpleName();

   private SessionManager sessionManager;

   private List<Report> pending = new ArrayList<Report>();

   TaskExecutor() {
   }

   /** Sends the reports to the session from now on, starting with the ones kept so far. */
   void attach(SessionManager manager) {
      List<Report> kept;
      synchronized (this) {
         sessionManager = manager;
         // The pending list is swapped for a new one under the lock and drained outside it;
         // reports made after the swap go straight to the manager, so they may arrive before the
         // kept ones.
         kept = pending;
         pending = new ArrayList<Report>();
      }
      for (Report report : kept) {
         manager.logEvent(report.code.name(), EventProperties.INTERNAL, report.properties);
      }
   }

   void report(ErrorCode code) {
      send(code, new HashMap<String, Object>());
   }

   void report(ErrorCode code, Map<String, ?> params) {
      // Copying the caller's map means later changes to it do not alter a queued report.
      send(code, new HashMap<String, Object>(params));
   }

   void report(ErrorCode code, Throwable error) {
      send(code, new ErrorDetailsMap(this, code.name(), String.valueOf(error)));
   }

   void report(ErrorCode code, Object details) {
      send(code, new ErrorDetailsMap(this, code.name(), String.valueOf(details)));
   }

   private void send(ErrorCode code, Map<String, Object> properties) {
      Logger.debug(TAG, code.name() + " " + properties);
      SessionManager manager;
      synchronized (this) {
         manager = sessionManager;
         // With no manager yet the report is kept in memory, and the shown code puts no bound on
         // how many are kept.
         if (manager == null) {
            pending.add(new Report(code, properties));
            return;
         }
      }
      manager.logEvent(code.name(), EventProperties.INTERNAL, properties);
   }

   private static final class Report {
      final ErrorCode code;
      final Map<String, Object> properties;

      Report(ErrorCode code, Map<String, Object> properties) {
         this.code = code;
         this.properties = properties;
      }
   }
}
