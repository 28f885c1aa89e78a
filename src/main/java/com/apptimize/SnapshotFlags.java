/*
 * Holds one static mutable flag, which is false unless something sets it.
 */
package com.apptimize;

/** Obfuscation leftover: a plain flag that only steers ConfigSnapshot's copy loop; it stays false. */
final class SnapshotFlags {
   static boolean copyFirstOnly;

   private SnapshotFlags() {
   }
}
