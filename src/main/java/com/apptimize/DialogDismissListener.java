/*
 * Relays an experiment dismissal to its tracker by marking the dialog as not visible, so the
 * tracker's state follows the dialog closing.
 */
package com.apptimize;

class DialogDismissListener implements ExperimentListener {
    final ActivityScopedDialogTracker owner;

    DialogDismissListener(ActivityScopedDialogTracker activityScopedDialogTracker) {
        this.owner = activityScopedDialogTracker;
    }

    @Override
    public void onDismiss() {
        owner.setDialogVisible(false);
    }
}
