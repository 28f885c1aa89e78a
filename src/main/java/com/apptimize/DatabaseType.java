/*
 * Names the two database files, one per constant.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The SDK's two databases: the main one (events, attributes, state) and the auxiliary one.
 */
enum DatabaseType {
   MAIN,
   AUXILIARY;

   /** The database file's name. */
   String getFileName() {
      // Locale.US keeps the lowercasing the same on every device; MAIN gives
      // com.apptimize.DatabaseType.main.db.
      return DatabaseType.class.getName() + "." + name().toLowerCase(Locale.US) + ".db";
   }
}
