package com.apptimize;

import android.app.Activity;

/**
 * Forwards lifecycle calls to the delegate unless the guard is paused.
 */
class GuardedLifecycleListener implements ActivityListener2 {
    private final ConfigCache guard;
    private final ActivityListener2 delegate;

    public GuardedLifecycleListener(ConfigCache guard, ActivityListener2 delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onActivityResumed() {
        if (guard != null && guard.isPaused()) {
            return;
        }
        delegate.onActivityResumed();
        if (guard != null && guard.isPaused()) {
            Apptimize.a();
        }
    }

    @Override
    public void onActivityAttached(Activity activity) {
        if (guard != null && guard.isPaused()) {
            return;
        }
        delegate.onActivityAttached(activity);
        if (guard != null && guard.isPaused()) {
            Apptimize.a();
        }
    }
}
