/*
 * Keeps one EventRecord per store in memory, loaded once at construction and written back to a
 * key-value table on every change. The static read and write helpers are shared with other classes
 * that store strings in the same table, and each call makes sure the table exists first. Stored
 * records that cannot be read are logged and treated as absent.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored enrollment state: the current {@link EventRecord}, kept in memory and in the database so that the
 * next instance reads it back. The default store and the local (locally committed revision) store keep their
 * records under different keys.
 */
final class StateStore {
   private static final String TAG = StateStore.class.getSimpleName();

   static final String TABLE = "sdk_state";
   private static final String KEY_COLUMN = "state_key";
   private static final String VALUE_COLUMN = "state_value";

   private final ObjectSource source;
   private final ReentrantTaskRunner runner;
   private final String key;
   private EventRecord event;

   StateStore(ObjectSource source, ReentrantTaskRunner runner, boolean local) {
      this.source = source;
      this.runner = runner;
      // The two kinds of store use different rows, so a local store and a default store never
      // overwrite each other's record.
      this.key = local ? "local_event" : "default_event";
      // Loaded only here; every later getEvent reads from memory, not from the database.
      this.event = load();
   }

   synchronized EventRecord getEvent() {
      return event;
   }

   synchronized void setEvent(EventRecord event) {
      this.event = event;
      // Every change is written through at once, under the same lock as the in-memory update, so
      // memory and the row stay in step.
      save();
   }

   /** Writes the record held in memory to the database. */
   synchronized void sync() {
      save();
   }

   /** Drops the record, in memory and in the database. */
   synchronized void reset() {
      event = null;
      // Saving a null record deletes the row, so the next load finds nothing and returns null.
      save();
   }

   private EventRecord load() {
      String stored = read(source.get(), key);
      if (stored == null) {
         return null;
      }
      try {
         return EventRecord.fromJson(new JSONObject(stored), runner);
      } catch (JSONException e) {
         Logger.warn(TAG, e.toString());
      } catch (MissingValueException e) {
         Logger.warn(TAG, e.toString());
      } catch (RuntimeException e) {
         Logger.warn(TAG, e.toString());
      }
      return null;
   }

   private void save() {
      String value = null;
      if (event != null) {
         try {
            value = event.toJson().toString();
         } catch (JSONException e) {
            Logger.warn(TAG, e.toString());
            // If the record cannot be written as JSON, the stored row keeps its old value while
            // memory holds the new one.
            return;
         }
      }
      write(source.get(), key, value);
   }

   /** The value stored under the key in the database, or null. */
   static String read(Database database, String key) {
      SQLiteDatabase db = open(database);
      Cursor cursor = db.query(TABLE, new String[] { VALUE_COLUMN }, KEY_COLUMN + " = ?", new String[] { key },
            null, null, null);
      try {
         // The key column is the primary key, so at most one row matches and only the first is
         // read.
         return cursor.moveToFirst() ? cursor.getString(0) : null;
      } finally {
         cursor.close();
      }
   }

   /** Stores the value under the key in the database; a null value deletes the key. */
   static void write(Database database, String key, String value) {
      SQLiteDatabase db = open(database);
      if (value == null) {
         db.delete(TABLE, KEY_COLUMN + " = ?", new String[] { key });
         return;
      }
      ContentValues values = new ContentValues();
      values.put(KEY_COLUMN, key);
      values.put(VALUE_COLUMN, value);
      // CONFLICT_REPLACE makes the insert an upsert: a second write under the same key replaces
      // the earlier row.
      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
   }

   private static SQLiteDatabase open(Database database) {
      SQLiteDatabase db = database.getWritableDatabase();
      // Run on every read and write, so callers need no separate setup step, and IF NOT EXISTS
      // makes the repeats harmless.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_COLUMN + " TEXT PRIMARY KEY, " + VALUE_COLUMN
            + " TEXT)");
      return db;
   }
}
