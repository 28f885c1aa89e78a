/*
 * All empty values are equal to one another and share hash code 0, so any two compare as the same
 * drawable value.
 */
package com.apptimize;

/**
 * The value of no drawable (a null drawable, or JSON null).
 */
public class EmptyDrawableHolder extends DrawableHolder {

   public EmptyDrawableHolder() {
      super(null);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof EmptyDrawableHolder;
   }

   @Override
   public int hashCode() {
      return 0;
   }
}
