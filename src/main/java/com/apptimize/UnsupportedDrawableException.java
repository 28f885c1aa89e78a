/*
 * Unchecked exception whose message is the drawable's class name, or null when the drawable itself
 * is null.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Thrown for a drawable whose kind cannot be held as a value.
 */
public class UnsupportedDrawableException extends RuntimeException {

   public UnsupportedDrawableException(Drawable drawable) {
      super(drawable == null ? null : drawable.getClass().getName());
   }
}
