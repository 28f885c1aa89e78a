package com.apptimize;

import android.app.Activity;

/**
 * Forwards lifecycle calls to the delegate unless the guard is paused.
 */
class GuardedLifecycleListener implements LifecycleListener {
    private final ConfigCache guard;
    private final LifecycleListener delegate;

    public GuardedLifecycleListener(ConfigCache guard, LifecycleListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onStop() {
        if (guard != null && guard.isPaused()) {
            return;
        }
        delegate.onStop();
        if (guard != null && guard.isPaused()) {
            PauseNotifier.notifyPaused();
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (guard != null && guard.isPaused()) {
            return;
        }
        delegate.onStart(activity);
        if (guard != null && guard.isPaused()) {
            PauseNotifier.notifyPaused();
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (guard != null && guard.isPaused()) {
            return;
        }
        delegate.onPause(activity);
        if (guard != null && guard.isPaused()) {
            PauseNotifier.notifyPaused();
        }
    }
}
