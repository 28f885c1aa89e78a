/*
 * Forwards state events to a SessionManager: each results change goes to processRefreshResult with
 * its flag and batch, and completion schedules a save and then a sync.
 */
package com.apptimize;

class ResultsCallback implements StateListener {
    private final SessionManager manager;

    ResultsCallback(SessionManager sessionManager) {
        this.manager = sessionManager;
    }

    @Override
    public void onResultsChanged(boolean usingLocalState, EventBatch eventBatch) {
        this.manager.processRefreshResult(usingLocalState, eventBatch);
    }

    @Override
    public void onComplete() {
        this.manager.scheduleSave();
        this.manager.scheduleSync();
    }
}
