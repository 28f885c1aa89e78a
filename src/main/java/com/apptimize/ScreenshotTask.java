/*
 * Hands a captured bitmap for an activity back to its ScreenshotManager through deliver, passing
 * null and true as the remaining arguments.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotTask implements Runnable {

    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotManager owner;

    ScreenshotTask(ScreenshotManager owner, Activity activity, Bitmap shotBitmap) {
        this.owner = owner;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        owner.deliver(activity, shotBitmap, null, true);
    }
}
