package com.apptimize;

/**
 * A drawable held as a value (what DrawableWrapper.wrap gives): the kind-specific content and the drawable's info.
 */
abstract class DrawableValue {
   final DrawableInfo info;

   DrawableValue(DrawableInfo info) {
      this.info = info;
   }
}
