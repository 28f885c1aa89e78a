/*
 * Delays the readiness signal by posting through the decor view's message queue, so it runs on the
 * main thread; the activity is then forwarded to ActivityTracker.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Waits until an activity's window view is attached and laid out, then tells the activity tracker.
 */
final class ActivityViewTask {
   static String logTag = ActivityViewTask.class.getSimpleName();

   final ActivityTracker tracker;

   ActivityViewTask(ActivityTracker tracker) {
      this.tracker = tracker;
   }

   void schedule(Activity activity) {
      View decor = activity.getWindow().getDecorView();
      decor.post(new ActivityReadyRunnable(this, activity));
   }

   void onReady(Activity activity) {
      tracker.onActivityReady(activity);
   }
}
