package com.apptimize;

/**
 * Listener of the {@link SyncManager}: told when a revision has been processed into new results, and when a
 * refresh is complete.
 */
interface StateListener extends Callback {
   void onResultsChanged(boolean usingLocalState, EventBatch results);

   @Override
   void onComplete();
}
