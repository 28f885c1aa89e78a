/*
 * Returns the SDK version under the global lock, or a fallback when the log monitor intercepts the
 * call or the runtime has not been built yet.
 */
package com.apptimize;

final class SdkVersionSupplier implements VersionSupplier<String> {
   private static final String[] STRINGS;

   @Override
   public String getSdkVersion() {
      synchronized(Apptimize.lock) {
         // When intercept returns true, the result is an empty string. Otherwise, before
         // initialization has published the runtime, a warning is logged and null is returned.
         if(Apptimize.logMonitor == null || !Apptimize.logMonitor.intercept(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, STRINGS[0])) {
            if(Apptimize.runtime == null) {
               Logger.warn(Apptimize.logTag, STRINGS[1]);
               return null;
            } else {
               return Apptimize.runtime.getSdkVersion();
            }
         } else {
            return "";
         }
      }
   }

   static {
      // Both entries are filled in once, when the class loads.
      STRINGS = new String[]{decode(""), decode("")};
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String encoded) {
      // Uses a five-key cycle with different keys. Index 5 wraps back to key 119, because 5 % 5 is
      // 0.
      char[] chars = encoded.toCharArray();
      int index = 0;
      while(index < chars.length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 119;
            break;
         case 1:
            key = 22;
            break;
         case 2:
            key = 44;
            break;
         case 3:
            key = 92;
            break;
         default:
            key = 7;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }
}
