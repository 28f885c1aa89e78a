/*
 * Identifies an activity instance by its class name and identity hash code, without keeping a
 * reference to the activity, so it can serve as a map or set key.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The key of one activity instance: its class and its identity.
 */
final class ActivityKeys {
   private final String className;
   private final int identity;

   private ActivityKeys(Activity activity) {
      this.className = activity.getClass().getName();
      this.identity = System.identityHashCode(activity);
   }

   static ActivityKeys of(Activity activity) {
      return new ActivityKeys(activity);
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ActivityKeys)) {
         return false;
      }
      ActivityKeys other = (ActivityKeys) o;
      // Two keys are equal only when both the identity hash and the class name match.
      return identity == other.identity && className.equals(other.className);
   }

   @Override
   public int hashCode() {
      return 31 * className.hashCode() + identity;
   }

   @Override
   public String toString() {
      // Prints the class name, then @, then the hash in hex; a hash of 255 on com.example.Main
      // gives com.example.Main@ff.
      return className + '@' + Integer.toHexString(identity);
   }
}
