/*
 * Wraps Android's Base64 so encoding gives one unwrapped line.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648, padded, no line breaks).
 */
final class Base64Encoder {

   private Base64Encoder() {
   }

   static String encode(byte[] data) {
      return Base64.encodeToString(data, Base64.NO_WRAP);
   }

   static byte[] decode(String encoded) throws IOException {
      try {
         return Base64.decode(encoded, Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
         throw new IOException(e);
      }
   }
}
