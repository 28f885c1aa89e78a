/*
 * Wraps an Android SQLiteOpenHelper for one database file named by its type, with an events table
 * holding an autoincrement id, a sequence, a name and the JSON text. The constructor queues a
 * first open on the given executor, so the file is created off the caller's thread. Every reader
 * or writer is an EventRows object that begins a transaction when it is made. Rows written through
 * it are kept only if markSuccessful is called before end. reset empties every user table in one
 * transaction.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the SDK's SQLite databases ({@link DatabaseType}). The stores create their own tables on
 * {@link #getWritableDatabase()}; the database itself holds the event rows that {@link EventQueue} reads
 * ({@link #openReader()}) and writes ({@link #openTransaction()}).
 */
class Database extends SQLiteOpenHelper {
   private static final String TAG = Database.class.getSimpleName();
   private static final int VERSION = 1;

   static final String EVENTS_TABLE = "events";
   static final String COLUMN_ID = "id";
   static final String COLUMN_SEQUENCE = "sequence";
   static final String COLUMN_NAME = "name";
   static final String COLUMN_JSON = "json";

   private final DatabaseType type;

   Database(Context context, DatabaseType type, ThreadPoolExecutor executor) {
      // The helper keeps the application context, so a short-lived context passed in is not held.
      super(context.getApplicationContext(), type.getFileName(), null, VERSION);
      this.type = type;
      // open (and create) the file off the caller's thread; later calls find it open
      executor.execute(new Runnable() {
         @Override
         public void run() {
            // A failure here is only logged; a later getWritableDatabase call attempts the open
            // again and throws to its own caller.
            try {
               getWritableDatabase();
            } catch (RuntimeException e) {
               Logger.warn(TAG, String.valueOf(Database.this.type), e);
            }
         }
      });
   }

   /** A provider that opens the database on first use. */
   static ObjectSource lazyProvider(Context context, DatabaseType type, ThreadPoolExecutor executor) {
      return new LazyDatabaseProvider(context, type, executor);
   }

   DatabaseType getType() {
      return type;
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      createEvents(db);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The table is created with IF NOT EXISTS, so an upgrade keeps existing rows and adds the
      // table only when it is missing.
      createEvents(db);
   }

   private static void createEvents(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE IF NOT EXISTS " + EVENTS_TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_SEQUENCE + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_JSON + " TEXT NOT NULL)");
   }

   /** Deletes every row of every table; the tables stay. */
   synchronized void reset() {
      SQLiteDatabase db = getWritableDatabase();
      List<String> tables = new ArrayList<String>();
      // Lists user tables only, leaving out SQLite's internal sqlite_ tables and Android's
      // android_metadata table.
      Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ?",
            new String[] { "table", "sqlite_%", "android_metadata" });
      // All names are gathered and the cursor is closed before any delete, so no delete runs while
      // the query is still open.
      try {
         while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
         }
      } finally {
         cursor.close();
      }
      db.beginTransaction();
      try {
         for (String table : tables) {
            // Each name is quoted with inner double quotes doubled, so a name with spaces or
            // quotes stays one identifier; for example, a"b becomes "a""b".
            db.delete("\"" + table.replace("\"", "\"\"") + "\"", null, null);
         }
         // Either every table is emptied, or, if a delete throws, the transaction ends without
         // success and none is.
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
   }

   /** Reads the event rows inside a transaction: {@code markSuccessful()} completes it, {@code end()} ends it. */
   JsonProvider openReader() {
      // openReader and openTransaction return the same kind of object; only the interface type the
      // caller sees differs.
      return new EventRows(getWritableDatabase());
   }

   /** Writes the event rows inside a transaction, kept only after {@code markSuccessful()}. */
   Transaction openTransaction() {
      return new EventRows(getWritableDatabase());
   }

   /** The event rows as one transaction sees them. */
   private static final class EventRows implements Transaction {
      private final SQLiteDatabase db;
      private boolean ended;

      EventRows(SQLiteDatabase db) {
         this.db = db;
         // The transaction begins here, so every EventRows must be ended by its owner, or the
         // database stays inside the transaction.
         db.beginTransaction();
      }

      @Override
      public void markSuccessful() {
         db.setTransactionSuccessful();
      }

      @Override
      public void end() {
         // The flag makes a second call to end harmless, for example from a finally block after an
         // explicit end, with no unmatched endTransaction.
         if (!ended) {
            ended = true;
            db.endTransaction();
         }
      }

      @Override
      public String lookup(String name) {
         // Finds the newest row with that name, by highest id, since ids grow with each insert;
         // returns null when none matches.
         Cursor cursor = db.query(EVENTS_TABLE, new String[] { COLUMN_JSON }, COLUMN_NAME + " = ?", new String[] { name },
               null, null, COLUMN_ID + " DESC", "1");
         try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
         } finally {
            cursor.close();
         }
      }

      @Override
      public List<JSONObject> getItems() {
         List<JSONObject> items = new ArrayList<JSONObject>();
         // Rows come oldest first by id. Rows whose JSON does not parse are logged and left out,
         // so the list can be shorter than size() reports.
         Cursor cursor = db.query(EVENTS_TABLE, new String[] { COLUMN_JSON }, null, null, null, null, COLUMN_ID + " ASC");
         try {
            while (cursor.moveToNext()) {
               JSONObject item = parse(cursor.getString(0));
               if (item != null) {
                  items.add(item);
               }
            }
         } finally {
            cursor.close();
         }
         return items;
      }

      @Override
      public int size() {
         Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + EVENTS_TABLE, null);
         try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
         } finally {
            cursor.close();
         }
      }

      /** The latest event row, or null when there is none. */
      @Override
      public JSONObject toJson() {
         // A latest row that does not parse also yields null, instead of falling back to an older
         // row.
         Cursor cursor = db.query(EVENTS_TABLE, new String[] { COLUMN_JSON }, null, null, null, null, COLUMN_ID + " DESC",
               "1");
         try {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
         } finally {
            cursor.close();
         }
      }

      @Override
      public void insert(List<BuildConfig> configs) {
         for (BuildConfig config : configs) {
            // A config whose JSON cannot be built is logged and skipped while the rest are still
            // inserted; a database error from insertOrThrow is not caught and ends the loop.
            try {
               ContentValues values = new ContentValues();
               values.put(COLUMN_SEQUENCE, config.sequence);
               values.put(COLUMN_NAME, config.getName());
               values.put(COLUMN_JSON, config.toJson().toString());
               db.insertOrThrow(EVENTS_TABLE, null, values);
            } catch (JSONException e) {
               onError(String.valueOf(e));
            }
         }
      }

      /** Deletes the given events, found by their sequence number. */
      @Override
      public void delete(List<JSONObject> configs) {
         for (JSONObject config : configs) {
            try {
               // Deletes every row with the same sequence; a config whose sequence cannot be read
               // is logged and skipped.
               db.delete(EVENTS_TABLE, COLUMN_SEQUENCE + " = ?", new String[] { String.valueOf(BuildConfig.sequenceOf(config)) });
            } catch (JSONException e) {
               onError(String.valueOf(e));
            }
         }
      }

      @Override
      public void onError(String message) {
         Logger.warn(TAG, message);
      }

      @Override
      public void trackEvent(String event, String message) {
         Logger.debug(TAG, event + " " + message);
      }

      private JSONObject parse(String json) {
         try {
            return new JSONObject(json);
         } catch (JSONException e) {
            onError(String.valueOf(e));
            return null;
         }
      }
   }
}
