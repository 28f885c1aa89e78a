package com.apptimize;

class ResultsCallback implements StateListener {
    private final SessionManager manager;

    ResultsCallback(SessionManager sessionManager) {
        this.manager = sessionManager;
    }

    @Override
    public void onResultsChanged(boolean changed, EventBatch eventBatch) {
        this.manager.processRefreshResult(changed, eventBatch);
    }

    @Override
    public void onComplete() {
        this.manager.scheduleSave();
        this.manager.scheduleSync();
    }
}
