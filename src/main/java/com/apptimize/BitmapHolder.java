/*
 * Keeps the bitmap of a BitmapDrawable, read once at construction, next to the drawable info held
 * by the base class.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable held as a value: its bitmap.
 */
class BitmapHolder extends DrawableHolder {
   final Bitmap bitmap;

   BitmapHolder(DrawableInfo info, BitmapDrawable drawable) {
      super(info);
      this.bitmap = drawable.getBitmap();
   }
}
