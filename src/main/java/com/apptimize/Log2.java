package com.apptimize;

/**
 * The same log as {@link Logger}, under the name some files use; its levels are Logger's.
 */
final class Log2 extends Logger {

   static boolean debugFlag;
   static boolean debugMode;
   static boolean countRequests;

   private Log2() {
   }
}
