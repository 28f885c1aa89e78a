/*
 * Both dispatch methods ignore the content and run the task at once on the calling thread, so
 * immediate and later dispatch behave the same.
 */
package com.apptimize;

/**
 * Stands in for the image loader on a test host: a new revision goes on at once, without loading images.
 */
final class StubDispatcher implements Dispatcher {

   @Override
   public void dispatch(StateContent content, Runnable r) {
      r.run();
   }

   @Override
   public void dispatchLater(StateContent content, Runnable r) {
      r.run();
   }
}
