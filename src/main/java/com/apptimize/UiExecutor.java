/*
 * Posts work to a Handler on the main looper and remembers, per view, the layout listener
 * registered last.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The main (UI) thread as the view tree sees it: checks that a call runs on it, posts work to it and keeps one
 * layout listener per view.
 */
class UiExecutor {
   private final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Weak keys let a view be garbage-collected along with its entry; only addLayoutListener
    * touches the map, after its main-thread check.
    */
   private final Map<View, LayoutListener> listeners = new WeakHashMap<View, LayoutListener>();

   void ensureMainThread() {
      if (!AppEnvironment.isMainThread()) {
         // The message names the offending thread.
         throw new IllegalStateException(Thread.currentThread().getName());
      }
   }

   void post(Runnable runnable) {
      handler.post(runnable);
   }

   /** Registers the listener on the view, in place of the one registered before for the same view. */
   void addLayoutListener(View view, LayoutListener listener) {
      ensureMainThread();
      // The previous listener is unregistered before the new one registers, so a view never has
      // two active at once.
      LayoutListener previous = listeners.put(view, listener);
      if (previous != null) {
         previous.unregister();
      }
      listener.register();
   }
}
