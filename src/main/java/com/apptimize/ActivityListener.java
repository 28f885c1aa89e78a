/*
 * Passes each activity reported through the callback to the handler of the tracker's host.
 */
package com.apptimize;

import android.app.Activity;

class ActivityListener implements ActivityCallback {
    final ActivityTracker tracker;

    ActivityListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        tracker.host.handleActivity(activity);
    }
}
