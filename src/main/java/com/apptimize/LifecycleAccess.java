/*
 * Marker type with no members whose private constructor means no instance is ever created.
 */
package com.apptimize;

/**
 * Marker type of the unused argument of ActivityLifecycleTracker's package constructor.
 */
final class LifecycleAccess {
   private LifecycleAccess() {
   }
}
