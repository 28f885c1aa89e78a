/*
 * Edits only the vertical bits of a TextView's gravity, going through the same setter as the
 * horizontal property.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class VerticalGravityProperty extends GravityProperty {

   private VerticalGravityProperty() {
   }

   // Package-visible constructor; the marker argument is unused.
   VerticalGravityProperty(GravityAccess access) {
      this();
   }

   @Override
   public Class<TextView> getViewClass() {
      return TextView.class;
   }

   // Both gravities go through the same TextView setter.
   @Override
   public Method getGravityMethod() throws NoSuchMethodException {
      return HORIZONTAL.getGravityMethod();
   }

   @Override
   public void setValue(TextView textView, Integer value) {
      // setGravityBits receives the vertical mask, which limits the update to those bits.
      setGravityBits(textView, value, Gravity.VERTICAL_GRAVITY_MASK);
   }

   @Override
   public Integer getValue(TextView textView) {
      // Masking keeps only the vertical bits, so a gravity of CENTER reads as CENTER_VERTICAL.
      return textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
   }
}
