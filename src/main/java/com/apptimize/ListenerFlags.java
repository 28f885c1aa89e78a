/*
 * Holds one static, package-wide flag, stopAfterFirst, which starts false.
 */
package com.apptimize;

final class ListenerFlags {
   static boolean stopAfterFirst;

   private ListenerFlags() {
   }
}
