/*
 * Captures a drawable's class name, a copy of its bounds and its intrinsic size when from() is
 * called, and unwrap() digs through wrapper drawables to the one inside.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * What a drawable value keeps of the drawable apart from its content: the drawable's class, its bounds and its
 * intrinsic size.
 */
final class DrawableInfo {
   final String className;
   final Rect bounds;
   final int intrinsicWidth;
   final int intrinsicHeight;

   private DrawableInfo(Drawable drawable) {
      this.className = drawable.getClass().getName();
      // Copied, so a later setBounds on the drawable does not change the captured bounds.
      this.bounds = new Rect(drawable.getBounds());
      // Android reports -1 for a drawable without an intrinsic size, and that value is kept as is.
      this.intrinsicWidth = drawable.getIntrinsicWidth();
      this.intrinsicHeight = drawable.getIntrinsicHeight();
   }

   static DrawableInfo from(Drawable drawable) {
      return new DrawableInfo(drawable);
   }

   /** The drawable inside any wrapping drawables (API 23 wrappers such as InsetDrawable). */
   static Drawable unwrap(Drawable drawable) {
      Drawable current = drawable;
      // Below API 23 the loop never runs and the drawable comes back unchanged; above it, nested
      // wrappers are peeled one per pass.
      while (Build.VERSION.SDK_INT >= 23 && current instanceof android.graphics.drawable.DrawableWrapper) {
         Drawable inner = ((android.graphics.drawable.DrawableWrapper) current).getDrawable();
         // A wrapper with no inner drawable is itself the result, so the loop stops there and does
         // not return null.
         if (inner == null) {
            break;
         }
         current = inner;
      }
      return current;
   }
}
