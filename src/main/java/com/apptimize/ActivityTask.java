/*
 * Wraps an ActivityRunnable together with a fixed activity, so it can run wherever a plain
 * Runnable is accepted.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTask implements Runnable {
    final ActivityRunnable taskToRun;

    final Activity expectedActivity;

    final ActivityTracker owner;

    @Override
    public void run() {
        // The activity captured at construction is passed in, not whichever activity is current
        // when the task runs.
        this.taskToRun.run(this.expectedActivity);
    }

    ActivityTask(ActivityTracker activityTracker, ActivityRunnable runnable, Activity activity) {
        this.owner = activityTracker;
        this.taskToRun = runnable;
        this.expectedActivity = activity;
    }
}
