/*
 * Reads the clipboard on a thread of its own and publishes the primary clip through the shared
 * AtomicReference, which another thread can read once this one has finished. A missing service, a
 * SecurityException or a NullPointerException all leave the reference unset.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the primary clip on a thread of its own (with a Looper, which the clipboard service needs on old
 * Android versions) and leaves it in the given reference; the reference stays null when it cannot be read.
 */
final class ClipboardFetchThread extends Thread {
   private final Context context;
   private final AtomicReference<ClipData> result;

   ClipboardFetchThread(Context context, AtomicReference<ClipData> result) {
      this.context = context;
      this.result = result;
   }

   @Override
   public void run() {
      // Gives this fresh thread a Looper before the service is fetched; the looper is never run or
      // quit.
      Looper.prepare();
      try {
         ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
         if (manager == null) {
            Logger.warn(AppEnvironment.TAG, "No clipboard service");
            return;
         }
         // getPrimaryClip returns null when the clipboard is empty, which leaves the reference
         // null, the same as the failure cases.
         result.set(manager.getPrimaryClip());
      } catch (SecurityException e) {
         Logger.warn(AppEnvironment.TAG, "Clipboard not readable", e);
      } catch (NullPointerException e) {
         // the clipboard service failed inside: no clip
      }
   }
}
