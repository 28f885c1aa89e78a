package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTracker implements ActivityLifecycleListener {
    final ForegroundMonitor owner;

    @Override
    public void onActivityPaused(Activity activity) {
        this.onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.owner.release(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.owner.refresh(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ForegroundMonitor.access$200(this.owner, activity);
        this.owner.refresh(activity);
    }

    @Override
    public void onActivityRemoved(Activity activity) {
        boolean nowEmpty;
        synchronized (this.owner) {
            if (!this.owner.activities.contains(activity)) {
                return;
            }
            this.owner.activities.remove(activity);
            nowEmpty = this.owner.activities.isEmpty();
        }
        if (nowEmpty) {
            ForegroundMonitor.access$700(this.owner, !this.owner.isActive());
        }
    }

    private ActivityLifecycleTracker(ForegroundMonitor monitor) {
        this.owner = monitor;
    }

    // Package-visible constructor; the marker argument is unused.
    ActivityLifecycleTracker(ForegroundMonitor monitor, LifecycleAccess access) {
        this(monitor);
    }
}
