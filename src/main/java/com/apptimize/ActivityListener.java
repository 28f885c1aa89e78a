package com.apptimize;

import android.app.Activity;

class ActivityListener implements ActivityCallback {
    @SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
    final ActivityTracker activityListener;

    ActivityListener(ActivityTracker that) {
        activityListener = that;
    }

    @Override
    public void onActivity(Activity activity) {
        activityListener.host.handleActivity(activity);
    }
}
