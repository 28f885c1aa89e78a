/*
 * Holds a colour int next to its drawable info.
 */
package com.apptimize;

/**
 * A colour drawable held as a value: its colour.
 */
class ColorHolder extends DrawableHolder {
   final int color;

   ColorHolder(DrawableInfo info, int color) {
      super(info);
      this.color = color;
   }
}
