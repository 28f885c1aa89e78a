package com.apptimize;

class OuterCallback implements ExperimentListener {
    final ActivityScopedDialogTracker owner;

    OuterCallback(ActivityScopedDialogTracker activityScopedDialogTracker) {
        this.owner = activityScopedDialogTracker;
    }

    @Override
    public void onDismiss() {
        owner.setDialogVisible(false);
    }
}
