/*
 * Names the attribute scope that stands for the user: current() always answers PUBLIC.
 */
package com.apptimize;

/**
 * Which attributes stand for the user: those stamped on every event and listed to the dashboard.
 */
final class Identity {
   private Identity() {
   }

   static AttributeScope current() {
      return AttributeScope.PUBLIC;
   }
}
