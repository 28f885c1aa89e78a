/*
 * Keeps an in-memory cache of the attributes table, loaded in full on first use, and writes each
 * change through to SQLite. Every non-private method is synchronized, and the private helpers rely
 * on that monitor, so the cache and the table change together. Each value is stored as the text of
 * a one-element JSON array and unwrapped on load.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user attributes, one set per {@link AttributeScope}, kept in the database. Values are strings, numbers and
 * booleans (stored as JSON, so their types come back, but a whole number reloads as an Integer or a Long).
 */
final class AttributeStore {
   private static final String TAG = AttributeStore.class.getSimpleName();

   static final String TABLE = "attributes";
   static final String COLUMN_SCOPE = "scope";
   static final String COLUMN_NAME = "name";
   static final String COLUMN_VALUE = "value";

   private final ObjectSource dbProvider;
   private final ReentrantTaskRunner sdk;
   /**
    * Null until first use. After that it holds one map per scope, created on demand; these maps
    * are never handed out directly.
    */
   private Map<AttributeScope, Map<String, Object>> attributes;
   /**
    * Set once CREATE TABLE has run, so later calls on this instance skip it.
    */
   private boolean tableReady;

   AttributeStore(ObjectSource dbProvider, ReentrantTaskRunner sdk) {
      this.dbProvider = dbProvider;
      this.sdk = sdk;
   }

   /**
    * Sets the given attributes of the scope (a null value removes the attribute). A value stored as the one held
    * (2.0 as 2, which is how it reloads) leaves it unchanged.
    * @return whether the scope's attributes changed
    */
   synchronized boolean update(AttributeScope scope, Map<String, Object> values) {
      final Map<String, Object> current = scope(scope);
      final Map<String, Object> changed = new HashMap<String, Object>();
      for (Map.Entry<String, Object> entry : values.entrySet()) {
         final Object old = current.get(entry.getKey());
         final Object value = entry.getValue();
         // A null value counts as a change only when the key is present. A non-null value counts
         // only when it differs both by equals and by JSON text: old 2 and new 2.0 fail equals,
         // but their array texts match, so nothing is written.
         if (value == null ? current.containsKey(entry.getKey())
               : !value.equals(old) && !new JSONArray().put(value).toString().equals(new JSONArray().put(old).toString())) {
            changed.put(entry.getKey(), value);
         }
      }
      // With nothing changed the call returns false without writing.
      if (changed.isEmpty()) {
         return false;
      }
      final SQLiteDatabase db = database();
      db.beginTransaction();
      try {
         for (Map.Entry<String, Object> entry : changed.entrySet()) {
            // The old row is deleted first because the primary key is scope plus name, so
            // insertOrThrow would fail on an existing row. A null value only deletes.
            db.delete(TABLE, COLUMN_SCOPE + " = ? AND " + COLUMN_NAME + " = ?",
                  new String[] { scope.name(), entry.getKey() });
            if (entry.getValue() != null) {
               final ContentValues row = new ContentValues();
               row.put(COLUMN_SCOPE, scope.name());
               row.put(COLUMN_NAME, entry.getKey());
               // Wrapping the value in an array lets strings, numbers and booleans be written as
               // JSON text, which load unwraps with get(0).
               row.put(COLUMN_VALUE, new JSONArray().put(entry.getValue()).toString());
               db.insertOrThrow(TABLE, null, row);
            }
         }
         db.setTransactionSuccessful();
      } finally {
         // Without setTransactionSuccessful, as when a write throws, endTransaction rolls every
         // change back.
         db.endTransaction();
      }
      // The cache is updated only after the transaction commits, so a failed write leaves the
      // cache and the table in agreement.
      for (Map.Entry<String, Object> entry : changed.entrySet()) {
         if (entry.getValue() == null) {
            current.remove(entry.getKey());
         } else {
            current.put(entry.getKey(), entry.getValue());
         }
      }
      return true;
   }

   /** @return the value of the attribute in the scope, or null */
   synchronized Object get(AttributeScope scope, String name) {
      return scope(scope).get(name);
   }

   /** @return a copy of the attributes of the scope */
   synchronized Map<String, Object> get(AttributeScope scope) {
      // Returns a new map on each call: later updates do not show in it, and it cannot be
      // modified.
      return Collections.unmodifiableMap(new HashMap<String, Object>(scope(scope)));
   }

   /** @return the custom attributes whose values are of the given type */
   synchronized Map<String, Object> getByType(AttributeType type) {
      final Map<String, Object> result = new HashMap<String, Object>();
      // Only the PUBLIC scope is searched.
      for (Map.Entry<String, Object> entry : scope(AttributeScope.PUBLIC).entrySet()) {
         if (type.matches(entry.getValue())) {
            result.put(entry.getKey(), entry.getValue());
         }
      }
      return Collections.unmodifiableMap(result);
   }

   /** @return a copy of the attributes of every scope, by the scope's name */
   synchronized Map<String, Map<String, Object>> getAll() {
      final Map<String, Map<String, Object>> all = new HashMap<String, Map<String, Object>>();
      for (AttributeScope scope : AttributeScope.values()) {
         all.put(scope.name(), get(scope));
      }
      return Collections.unmodifiableMap(all);
   }

   /** @return the attributes the app set */
   synchronized Map<String, Object> getCustomAttributes() {
      return get(AttributeScope.PUBLIC);
   }

   /** @return the attributes of the device */
   synchronized Map<String, Object> getDeviceAttributes() {
      return get(AttributeScope.PRIVATE);
   }

   /** Removes every attribute of the scope. */
   synchronized void clear(AttributeScope scope) {
      // The table rows are removed first, then the cached map is emptied in place.
      database().delete(TABLE, COLUMN_SCOPE + " = ?", new String[] { scope.name() });
      scope(scope).clear();
   }

   private Map<String, Object> scope(AttributeScope scope) {
      // The first call of any method loads every scope at once. A scope with no rows gets an empty
      // map the first time it is asked for.
      if (attributes == null) {
         attributes = load();
      }
      Map<String, Object> values = attributes.get(scope);
      if (values == null) {
         values = new HashMap<String, Object>();
         attributes.put(scope, values);
      }
      return values;
   }

   private SQLiteDatabase database() {
      final SQLiteDatabase db = dbProvider.get().getWritableDatabase();
      if (tableReady) {
         return db;
      }
      // The primary key on scope and name allows one row per attribute in each scope.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_SCOPE + " TEXT NOT NULL, " + COLUMN_NAME
            + " TEXT NOT NULL, " + COLUMN_VALUE + " TEXT NOT NULL, PRIMARY KEY (" + COLUMN_SCOPE + ", " + COLUMN_NAME
            + "))");
      tableReady = true;
      return db;
   }

   private Map<AttributeScope, Map<String, Object>> load() {
      final Map<AttributeScope, Map<String, Object>> loaded = new HashMap<AttributeScope, Map<String, Object>>();
      final Cursor cursor = database().query(TABLE, new String[] { COLUMN_SCOPE, COLUMN_NAME, COLUMN_VALUE }, null,
            null, null, null, null);
      try {
         while (cursor.moveToNext()) {
            final AttributeScope scope;
            try {
               // Rows whose scope text names no AttributeScope constant are skipped.
               scope = AttributeScope.valueOf(cursor.getString(0));
            } catch (IllegalArgumentException e) {
               continue;
            }
            Map<String, Object> values = loaded.get(scope);
            if (values == null) {
               values = new HashMap<String, Object>();
               loaded.put(scope, values);
            }
            try {
               // A row whose value is not readable JSON is logged and left out; the other rows
               // still load.
               values.put(cursor.getString(1), new JSONArray(cursor.getString(2)).get(0));
            } catch (JSONException e) {
               Logger.error(TAG, "unreadable attribute " + cursor.getString(1), e);
            }
         }
      } finally {
         // Closed in finally, so the cursor is released even when reading a row throws.
         cursor.close();
      }
      return loaded;
   }
}
