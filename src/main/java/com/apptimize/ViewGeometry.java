/*
 * Static helpers that read a view's window location and its visibility.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

/**
 * Where a view lies in its window and whether it shows.
 */
final class ViewGeometry {

   private ViewGeometry() {
   }

   /** What to add to the view's left and top to get its position in the window. */
   static Point offset(View view) {
      int[] location = new int[2];
      view.getLocationInWindow(location);
      // Subtracts the layout position from the window position: a view at left 10, top 20 that
      // sits at (110, 220) in the window gives (100, 200).
      return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
   }

   /** The view's visibility (View.VISIBLE, INVISIBLE or GONE). */
   static int getVisibility(View view) {
      return view.getVisibility();
   }
}
