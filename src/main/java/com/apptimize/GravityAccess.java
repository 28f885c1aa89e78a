/*
 * Uninstantiable marker type; its private constructor leaves null as the only value of it that can
 * be passed.
 */
package com.apptimize;

/**
 * Marker type of the unused argument of the gravity properties' package constructors.
 */
final class GravityAccess {

   private GravityAccess() {
   }
}
