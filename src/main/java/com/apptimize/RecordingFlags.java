/*
 * A non-instantiable holder for one process-wide static flag, which is false until assigned.
 */
package com.apptimize;

/**
 * Switch for recording the property setters the app calls on tracked views; nothing sets it.
 */
final class RecordingFlags {
   static boolean enabled;

   private RecordingFlags() {
   }
}
