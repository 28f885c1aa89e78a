package com.apptimize;

import android.app.Activity;

class ActivityResumeListener implements ActivityRunnable {
    final ExperienceManager owner;

    ActivityResumeListener(ExperienceManager manager) {
        this.owner = manager;
    }

    @Override
    public void run(Activity activity) {
        if (ExperienceManager.access$1400(this.owner, activity)) {
            DeviceReportExporter.deactivate();
            this.owner.targetListener.setTarget(this.owner.getRootComponent(activity).getTarget());
            ExperienceManager.access$1600(this.owner, this.owner.getRootComponent(activity), ActivityKeys.of(activity));
            if (ActivityTracker.flag == 0) {
                return;
            }
        }
        DeviceReportExporter.activate();
        this.owner.targetListener.setTarget(this.owner.getActivityTarget(activity));
        ExperienceManager.access$1600(this.owner, null, ActivityKeys.of(activity));
    }
}
