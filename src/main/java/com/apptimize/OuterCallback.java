package com.apptimize;

class OuterCallback implements ExperimentListener {
    final ActivityScopedDialogTracker owner;

    private OuterCallback(ActivityScopedDialogTracker activityScopedDialogTracker) {
        this.owner = activityScopedDialogTracker;
    }

    @Override
    public void onDismiss() {
        owner.setDialogVisible(false);
    }
}
