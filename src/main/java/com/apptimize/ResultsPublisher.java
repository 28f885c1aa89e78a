/*
 * Wraps a sync manager and an event batch; running it hands TaskRunner a ResultsPublishTask built
 * from this object under SyncManager's log tag.
 */
package com.apptimize;

class ResultsPublisher implements Runnable {
    final SyncManager manager;
    final EventBatch newResults;

    ResultsPublisher(SyncManager syncManager, EventBatch eventBatch) {
        manager = syncManager;
        newResults = eventBatch;
    }

    @Override
    public void run() {
        TaskRunner.execute(SyncManager.logTag, new ResultsPublishTask(this));
    }
}
