/*
 * Base of the drawable values; subclasses add their content, and the empty value passes null as
 * its info.
 */
package com.apptimize;

/**
 * A drawable held as a value (what DrawableWrapper.wrap gives): the kind-specific content and the drawable's info.
 */
abstract class DrawableHolder {
   final DrawableInfo info;

   DrawableHolder(DrawableInfo info) {
      this.info = info;
   }
}
