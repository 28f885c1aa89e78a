package com.apptimize;

import android.util.Log;

/**
 * The SDK's log: static calls per level, each written to the Android log under the caller's tag.
 * Several spellings of one level are kept, as the files call them.
 */
class Logger {

   static boolean controlFlag;
   static boolean flag;
   static boolean debugEnabled;

   Logger() {
   }

   // verbose
   static void verbose(String tag, String msg) {
      Log.v(tag, msg);
   }

   static void verbose(String tag, String msg, Throwable t) {
      Log.v(tag, msg, t);
   }

   static void trace(String tag, String msg) {
      Log.v(tag, msg);
   }

   static void trace(String tag, String msg, Throwable t) {
      Log.v(tag, msg, t);
   }

   // debug
   static void debug(String tag, String msg) {
      Log.d(tag, msg);
   }

   static void debug(String tag, String msg, Throwable t) {
      Log.d(tag, msg, t);
   }

   static void logDebug(String tag, String msg) {
      Log.d(tag, msg);
   }

   static void d(String tag, String msg) {
      Log.d(tag, msg);
   }

   // info
   static void info(String tag, String msg) {
      Log.i(tag, msg);
   }

   static void info(String tag, String msg, Throwable t) {
      Log.i(tag, msg, t);
   }

   static void notice(String tag, String msg) {
      Log.i(tag, msg);
   }

   static void notice(String tag, String msg, Throwable t) {
      Log.i(tag, msg, t);
   }

   static void logInfo(String tag, String msg) {
      Log.i(tag, msg);
   }

   static void logInfoException(String tag, String msg, Throwable t) {
      Log.i(tag, msg, t);
   }

   static void i(String tag, String msg) {
      Log.i(tag, msg);
   }

   static void i(String tag, String msg, Throwable t) {
      Log.i(tag, msg, t);
   }

   // warn
   static void warn(String tag, String msg) {
      Log.w(tag, msg);
   }

   static void warn(String tag, String msg, Throwable t) {
      Log.w(tag, msg, t);
   }

   static void warning(String tag, String msg) {
      Log.w(tag, msg);
   }

   static void warning(String tag, String msg, Throwable t) {
      Log.w(tag, msg, t);
   }

   static void logWarning(String tag, String msg) {
      Log.w(tag, msg);
   }

   static void logWarningException(String tag, String msg, Throwable t) {
      Log.w(tag, msg, t);
   }

   static void warnWithCause(String tag, String msg, Throwable t) {
      Log.w(tag, msg, t);
   }

   static void a(String tag, String msg) {
      Log.w(tag, msg);
   }

   // error
   static void error(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void error(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   static void logError(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void logError(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   static void logErrorException(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   static void errorWithCause(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   static void exception(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   static void unexpected(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void invalid(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void e(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void h(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   // severe
   static void severe(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void severe(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   static void critical(String tag, String msg) {
      Log.e(tag, msg);
   }

   static void fatal(String tag, String msg, Throwable t) {
      Log.e(tag, msg, t);
   }

   static void s(String tag, String msg) {
      Log.e(tag, msg);
   }
}
