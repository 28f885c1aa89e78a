/*
 * Runs the callbacks that the image loader queued under one batch number, taking the list out of
 * the loader's map before any callback runs.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchRunner implements Runnable {
   final int batchNumber;
   final ImageLoader imageLoader;

   BatchRunner(ImageLoader imageLoader, int batchNumber) {
      this.imageLoader = imageLoader;
      this.batchNumber = batchNumber;
   }

   @Override
   public void run() {
      int instanceCount = ImageLoader.instanceCount;
      // Because the list is removed rather than read, a later run for the same batch finds null
      // and does nothing.
      List callbacks = (List)this.imageLoader.callbacksById.remove(Integer.valueOf(this.batchNumber));
      if(callbacks != null) {
         Iterator iterator = callbacks.iterator();

         // Every callback runs while the instance count read at the start is zero; if it is
         // nonzero, the loop stops after the first callback.
         do {
            if(!iterator.hasNext()) {
               break;
            }

            ((Runnable)iterator.next()).run();
         } while(instanceCount == 0);
      }

   }
}
