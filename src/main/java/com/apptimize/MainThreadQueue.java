/*
 * Backs a TaskQueue with an executor bound to the main looper.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * The queue of the activity (main) thread: a posted runnable runs there, at once when posted from it.
 */
final class MainThreadQueue extends TaskQueue {

   MainThreadQueue() {
      super(mainThread());
   }

   private static Executor mainThread() {
      final Handler handler = new Handler(Looper.getMainLooper());
      return new Executor() {
         @Override
         public void execute(Runnable runnable) {
            // A runnable executed from the main thread runs inline, ahead of any runnables already
            // posted to the handler. From other threads it is posted and runs later in posting
            // order.
            if (Looper.myLooper() == Looper.getMainLooper()) {
               runnable.run();
            } else {
               handler.post(runnable);
            }
         }
      };
   }
}
