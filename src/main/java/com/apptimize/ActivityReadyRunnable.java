/*
 * Defers activity-ready handling: when run, it hands TaskRunner a new ActivityReadyTask built
 * around this object, which carries the owner task and the expected activity, under
 * ActivityViewTask's log tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityReadyRunnable implements Runnable {
    final ActivityViewTask owner;
    final Activity expectedActivity;

    ActivityReadyRunnable(ActivityViewTask activityViewTask, Activity activity) {
        owner = activityViewTask;
        expectedActivity = activity;
    }

    @Override
    public void run() {
        TaskRunner.execute(ActivityViewTask.logTag, new ActivityReadyTask(this));
    }
}
