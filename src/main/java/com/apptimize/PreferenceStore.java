/*
 * One shared instance reads and writes a private SharedPreferences file named after this class. It
 * holds its own lock around each read and write so they do not interleave. Writes go through a
 * PrefsEditor that sees the current preferences and the editor, then commit synchronously. The
 * installation id is created once and kept under a key named after the class.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's shared preferences: one store per process, reads and writes serialized.
 */
final class PreferenceStore {
   private static final String PREFERENCES_NAME = PreferenceStore.class.getName();
   private static final String ID_KEY = PreferenceStore.class.getSimpleName();

   /**
    * Created eagerly at class load, so getInstance needs no locking.
    */
   private static final PreferenceStore instance = new PreferenceStore();

   private PreferenceStore() {
   }

   static PreferenceStore getInstance() {
      return instance;
   }

   SharedPreferences getPreferences(Context context) {
      return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
   }

   synchronized String getString(Context context, String key, String defValue) {
      // The reader runs synchronously and leaves its result in this holder, which starts at the
      // default.
      AtomicReference<String> value = new AtomicReference<>(defValue);
      new PreferenceReader(this, value, context, key, defValue).run();
      return value.get();
   }

   synchronized boolean getBoolean(Context context, String key, boolean defValue) {
      return getPreferences(context).getBoolean(key, defValue);
   }

   void putString(Context context, final String key, final String value) {
      write(context, new PrefsEditor() {
         @Override
         public void apply(SharedPreferences current, SharedPreferences.Editor editor) {
            editor.putString(key, value);
         }
      });
   }

   void putBoolean(Context context, String key, boolean value) {
      write(context, new BooleanPrefWriter(this, key, value));
   }

   // Hands the callback this installation's id, made and kept the first time it is asked for.
   void addCallback(Context context, ResultCallback<String> callback) {
      String id;
      synchronized (this) {
         SharedPreferences preferences = getPreferences(context);
         id = preferences.getString(ID_KEY, null);
         if (id == null) {
            id = UUID.randomUUID().toString();
            // Uses commit rather than apply, so the id is written before the lock is released.
            // Checking and creating under one lock keeps two threads from making two ids.
            preferences.edit().putString(ID_KEY, id).commit();
         }
      }
      // The callback runs after the lock is released, so its work does not hold up other reads and
      // writes.
      callback.handle(id);
   }

   private synchronized void write(Context context, PrefsEditor edit) {
      SharedPreferences preferences = getPreferences(context);
      SharedPreferences.Editor editor = preferences.edit();
      edit.apply(preferences, editor);
      // commit writes synchronously while the lock is held, so a later read sees the value.
      editor.commit();
   }
}
