package com.apptimize;

import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.List;

/**
 * A state-list drawable held as a value: one state set and one held drawable per state, in the list's order.
 */
class StateListHolder extends DrawableHolder {
   final int[][] stateSets;
   final List<DrawableHolder> states;

   StateListHolder(DrawableInfo info, StateListDrawable drawable, List<DrawableHolder> states) {
      super(info);
      this.states = states;
      if (Build.VERSION.SDK_INT < 29) {
         this.stateSets = new int[0][];
         return;
      }
      int count = drawable.getStateCount();
      this.stateSets = new int[count][];
      for (int i = 0; i < count; i++) {
         stateSets[i] = drawable.getStateSet(i);
         states.add(DrawableWrapper.wrap(drawable.getStateDrawable(i)));
      }
   }
}
