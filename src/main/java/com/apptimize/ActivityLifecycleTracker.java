/*
 * Tracks which activities are currently started on a shared ForegroundTracker, adding them on
 * start or resume and removing them on stop. All access to the owner's startedActivities set is
 * synchronized on the owner. When a stop empties the set, a background check is scheduled.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTracker implements ActivityLifecycleListener {
    final ForegroundTracker owner;

    @Override
    public void onActivityPaused(Activity activity) {
        this.onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.owner.onActivityStopped(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.owner.onActivityStarted(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.owner.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean nowEmpty;
        // The removal and the emptiness test happen under one lock on the owner, so a start from
        // another thread cannot slip in between them.
        synchronized (this.owner) {
            // An activity that is not in the set returns early, so a repeated stop for the same
            // activity schedules nothing more.
            if (!this.owner.startedActivities.contains(activity)) {
                return;
            }
            this.owner.startedActivities.remove(activity);
            nowEmpty = this.owner.startedActivities.isEmpty();
        }
        // The check is scheduled outside the lock, so the owner's monitor is not held while that
        // call runs.
        if (nowEmpty) {
            this.owner.scheduleBackgroundCheck();
        }
    }

    private ActivityLifecycleTracker(ForegroundTracker monitor) {
        this.owner = monitor;
    }

    // Package-visible constructor; the marker argument is unused.
    ActivityLifecycleTracker(ForegroundTracker monitor, LifecycleAccess access) {
        this(monitor);
    }
}
