/*
 * Wraps any throwable as an IOException whose message is the cause's toString().
 */
package com.apptimize;

import java.io.IOException;

/**
 * Builds IOExceptions with a cause (that constructor exists from API level 9 on).
 */
final class IoExceptions {
   private IoExceptions() {
   }

   static IOException wrap(Throwable cause) {
      return new IOException(cause);
   }
}
