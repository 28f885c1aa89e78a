/*
 * Holds one process-wide flag that activate() sets and deactivate() clears; volatile, so a change
 * made on one thread is seen by readers on others.
 */
package com.apptimize;

/**
 * Whether the device report is exported for the current activity: on while the activity has no inspected root
 * component, off while it has one.
 */
final class DeviceReportExporter {
   static volatile boolean active;

   private DeviceReportExporter() {
   }

   static void activate() {
      active = true;
   }

   static void deactivate() {
      active = false;
   }
}
