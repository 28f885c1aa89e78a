/*
 * Wraps a foreground listener so calls are dropped while the kill switch is paused; a null guard
 * forwards every call.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Forwards foreground and background calls to the delegate unless the kill switch is paused, and shuts the SDK down
 * if it paused meanwhile.
 */
class GuardedForegroundListener implements ForegroundListener {
    private final ConfigCache guard;
    private final ForegroundListener delegate;

    public GuardedForegroundListener(ConfigCache guard, ForegroundListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onBackground() {
        // When the switch is already paused on entry, the call is dropped and no shutdown is
        // attempted.
        if (guard != null && guard.isPaused()) {
            return;
        }
        delegate.onBackground();
        // Checked again after the delegate, since the pause state can change while it runs;
        // shutdownIfPaused is called only in that case.
        if (guard != null && guard.isPaused()) {
            Apptimize.shutdownIfPaused();
        }
    }

    @Override
    public void onForeground(Activity activity) {
        if (guard != null && guard.isPaused()) {
            return;
        }
        delegate.onForeground(activity);
        if (guard != null && guard.isPaused()) {
            Apptimize.shutdownIfPaused();
        }
    }
}
