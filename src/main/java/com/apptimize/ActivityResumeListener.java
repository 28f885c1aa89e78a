/*
 * On each activity resume, points the shared target at either the activity's root component or the
 * activity itself, and switches device-report exporting to match.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeListener implements ActivityRunnable {
    final ExperienceManager owner;

    ActivityResumeListener(ExperienceManager manager) {
        this.owner = manager;
    }

    @Override
    public void run(Activity activity) {
        // For an inspected activity, exporting is turned off and the root component becomes
        // current. Execution falls through to the plain-activity branch below only when
        // ActivityTracker.flag is nonzero.
        if (this.owner.isInspected(activity)) {
            DeviceReportExporter.deactivate();
            this.owner.targetHolder.setTarget(this.owner.getRootComponent(activity).getTarget());
            this.owner.setCurrentRoot(this.owner.getRootComponent(activity), ActivityKeys.of(activity));
            if (ActivityTracker.flag == 0) {
                return;
            }
        }
        DeviceReportExporter.activate();
        this.owner.targetHolder.setTarget(this.owner.getActivityTarget(activity));
        // A null root clears any root component set earlier.
        this.owner.setCurrentRoot(null, ActivityKeys.of(activity));
    }
}
