/*
 * Supplies one Database for a context and type, built on the first get rather than when the
 * provider is created.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class LazyDatabaseProvider implements ObjectSource {
   private Database database;
   final Context context;
   final DatabaseType dbType;
   final ThreadPoolExecutor threadPoolExecutor;

   LazyDatabaseProvider(Context context, DatabaseType dbType, ThreadPoolExecutor threadPoolExecutor) {
      this.context = context;
      this.dbType = dbType;
      this.threadPoolExecutor = threadPoolExecutor;
   }

   @Override
   public Database get() {
      // The first call builds the database from the stored context, type and executor, and later
      // calls return that same instance.
      if(this.database == null) {
         this.database = new Database(this.context, this.dbType, this.threadPoolExecutor);
      }

      return this.database;
   }
}
