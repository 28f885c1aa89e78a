/*
 * Builds store keys by joining type, optional nested type and name with ':', and turns a key back
 * into a form readable in the log.
 */
package com.apptimize;

/**
 * The store key of a variable or code block, from its type, nested type and name, and a readable form of it.
 */
final class KeyUtils {
   private static final char SEPARATOR = ':';

   private KeyUtils() {
   }

   /** {@code type:name}, or {@code type:nestedType:name} for a container type. */
   static String buildKey(String type, String nestedType, String name) {
      StringBuilder key = new StringBuilder();
      key.append(type).append(SEPARATOR);
      // With a null nestedType the middle part is dropped: ("int", null, "count") gives
      // "int:count", and ("list", "int", "ids") gives "list:int:ids".
      if (nestedType != null) {
         key.append(nestedType).append(SEPARATOR);
      }
      return key.append(name).toString();
   }

   /** The key as {@code "name" (type)} for the log. */
   static String describeKey(String key) {
      if (key == null) {
         return String.valueOf(key);
      }
      // Splits at the first ':' only, so "list:int:ids" reads as "int:ids" (list); a key with no
      // ':' is just quoted.
      int first = key.indexOf(SEPARATOR);
      if (first < 0) {
         return '"' + key + '"';
      }
      return '"' + key.substring(first + 1) + "\" (" + key.substring(0, first) + ")";
   }
}
