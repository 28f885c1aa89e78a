/*
 * Reads the local-state flag once, before the loop, so every listener receives the same flag
 * together with the publisher's newResults, even if the state changes during the loop.
 */
package com.apptimize;

/**
 * Hands new results to the {@link SyncManager}'s listeners; the flag tells whether they come from a locally
 * committed revision rather than the default state.
 */
final class ResultsPublishTask implements Runnable {
   private final ResultsPublisher publisher;

   ResultsPublishTask(ResultsPublisher publisher) {
      this.publisher = publisher;
   }

   @Override
   public void run() {
      boolean local = publisher.manager.isUsingLocalState();
      for (StateListener listener : publisher.manager.listeners) {
         listener.onResultsChanged(local, publisher.newResults);
      }
   }
}
