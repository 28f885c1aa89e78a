/*
 * Thin static wrappers over android.util.Log: each level maps to Log.v, d, i, w or e, with an
 * optional throwable, and no filtering happens here.
 */
package com.apptimize;

import android.util.Log;

/**
 * The SDK's log: static calls per level, each written to the Android log under the caller's tag.
 */
class Logger {

   /**
    * These flags are mutable statics shared by the whole package; none of the log methods below
    * reads them, so they do not gate output.
    */
   static boolean controlFlag;
   static boolean flag;
   static boolean debugEnabled;
   static boolean debugFlag;
   static boolean debugMode;
   static boolean countRequests;

   private Logger() {
   }

   static void verbose(String tag, String msg) {
      Log.v(tag, msg);
   }

   static void verbose(String tag, String msg, Throwable t) {
      Log.v(tag, msg, t);
   }

   static void debug(String tag, String msg) {
      Log.d(tag, msg);
   }

   static void debug(String tag, String msg, Throwable t) {
      Log.d(tag, msg, t);
   }

   static void info(String tag, String msg) {
      Log.i(tag, msg);
   }

   static void info(String tag, String msg, Throwable t) {
      Log.i(tag, msg, t);
   }

   static void warn(String tag, String msg) {
      Log.w(tag, msg);
   }

   static void warn(String tag, String msg, Throwable t) {
      Log.w(tag, msg, t);
   }

   static void error(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void error(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }
}
