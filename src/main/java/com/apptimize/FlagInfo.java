/*
 * Immutable pair of a flag file's contents and its modification date.
 */
package com.apptimize;

import java.util.Date;

/**
 * The contents and modification date of a one-shot flag file.
 */
final class FlagInfo {
   private final Date date;
   private final String value;

   private FlagInfo(Date date, String value) {
      this.date = date;
      this.value = value;
   }

   // Package-visible constructor; the marker argument is unused.
   FlagInfo(Date date, String value, Object access) {
      this(date, value);
   }

   /**
    * Returns the stored Date object itself, not a copy.
    */
   Date getDate() {
      return date;
   }

   String getValue() {
      return value;
   }
}
