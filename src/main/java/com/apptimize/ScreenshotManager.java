/*
 * capture draws on the calling thread into a full-size ARGB_8888 bitmap and posts a ScreenshotTask
 * carrying that bitmap to the main looper. deliver hands a bitmap to an optional extra listener
 * first and, when asked, to the manager's own listener second.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Takes a screenshot of an activity (its window's view drawn into a bitmap) and hands it to a listener.
 */
final class ScreenshotManager {

   /** Receives the screenshots. */
   interface Listener {
      void onScreenshot(Activity activity, Bitmap screenshot);
   }

   private final Listener listener;
   private final Handler handler = new Handler(Looper.getMainLooper());

   ScreenshotManager(Listener listener) {
      this.listener = listener;
   }

   /** Draws the activity's window view into a bitmap (on the main thread) and hands it on. */
   void capture(Activity activity) {
      View root = activity.getWindow().getDecorView();
      // createBitmap rejects a zero size, so a view that has not been laid out yet gives a 1x1
      // bitmap. At 4 bytes per pixel, a 1080x1920 window takes 8,294,400 bytes.
      Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
            Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(shot));
      handler.post(new ScreenshotTask(this, activity, shot));
   }

   /** Hands the screenshot to the given listener, if any, and to this manager's own when notifyOwn is set. */
   void deliver(Activity activity, Bitmap shot, Listener other, boolean notifyOwn) {
      if (other != null) {
         other.onScreenshot(activity, shot);
      }
      if (notifyOwn && listener != null) {
         listener.onScreenshot(activity, shot);
      }
   }
}
