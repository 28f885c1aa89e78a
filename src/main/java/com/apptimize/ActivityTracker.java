/*
 * Links an ExperienceManager to activity readiness. onActivityReady passes the activity to an
 * ActivityListener built around this tracker, and runFor queues work through a Handler on the main
 * looper.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands ready activities to its host and runs work for a given activity on the main thread.
 */
final class ActivityTracker {
   static int flag;

   final ExperienceManager host;
   final ActivityCallback callback;
   private final Handler handler = new Handler(Looper.getMainLooper());

   ActivityTracker(ExperienceManager host) {
      this.host = host;
      this.callback = new ActivityListener(this);
   }

   /** An activity is ready: the host handles it. */
   void onActivityReady(Activity activity) {
      callback.onActivity(activity);
   }

   /** Runs the work for the activity on the main thread. */
   void runFor(Activity activity, ActivityRunnable runnable) {
      // The task is only posted, even when this is called on the main thread, so the work runs
      // after the current message finishes.
      handler.post(new ActivityTask(this, runnable, activity));
   }
}
