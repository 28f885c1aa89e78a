/*
 * Keeps the user's group memberships in memory and in a SQLite table keyed by group URL, loading
 * the table on first use. refresh fetches every known URL again on the executor and stores each
 * successful answer in both places. getModule ties that refresh to revision dispatch, and
 * getSource exposes copies for targeting. The groups map is shared between calling threads and the
 * executor, and this class touches it only under this object's lock.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user's server-fetched group memberships: per group URL, the set of member ids, kept in the database. On each
 * new revision ({@link #getModule()}) the known groups are fetched again before the revision is applied; the
 * targeting snapshot reads them through {@link #getSource()}.
 */
final class GroupStore {
   private static final String TAG = GroupStore.class.getSimpleName();

   static final String TABLE = "groups";
   static final String COLUMN_URL = "url";
   static final String COLUMN_MEMBERS = "members";

   private final ObjectSource dbProvider;
   private final ReentrantTaskRunner taskRunner;
   private final ApiClient apiClient;
   private final TaskQueue callbackQueue;
   private final ExecutorService executor;

   private Map<String, Set<String>> groups;
   private ResultHandler resultHandler;

   GroupStore(ObjectSource dbProvider, ReentrantTaskRunner taskRunner, ApiClient apiClient, MainThreadQueue mainThreadQueue,
         ExecutorService executor) {
      this.dbProvider = dbProvider;
      this.taskRunner = taskRunner;
      this.apiClient = apiClient;
      this.callbackQueue = mainThreadQueue;
      this.executor = executor;
   }

   synchronized void setResultHandler(ResultHandler resultHandler) {
      this.resultHandler = resultHandler;
   }

   /** The group memberships, by group URL. */
   synchronized Map<String, Set<String>> getGroups() {
      load();
      // Each call returns a new outer map with read-only copies of the member sets, so callers
      // cannot change the stored groups.
      Map<String, Set<String>> copy = new HashMap<String, Set<String>>();
      for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
         copy.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<String>(entry.getValue())));
      }
      return copy;
   }

   /** The memberships as the targeting snapshot reads them. */
   GroupSource getSource() {
      return new GroupSource() {
         @Override
         public Map<String, Set<String>> getCurrent() {
            // Each read goes through getGroups, so targeting always gets a fresh copy of the
            // stored members.
            return getGroups();
         }
      };
   }

   /** The observer of new revisions: refreshes the known groups, then lets the revision go on. */
   Dispatcher getModule() {
      return new Dispatcher() {
         @Override
         public void dispatch(StateContent content, Runnable next) {
            // The revision waits here: next runs only after all known groups have been fetched.
            refresh(next);
         }

         @Override
         public void dispatchLater(StateContent content, Runnable next) {
            // Here the revision goes on at once, and the refresh that follows has nothing to run
            // when it ends.
            next.run();
            refresh(null);
         }
      };
   }

   /** Fetches each known group on the executor; runs {@code next}, if any, when all are in. */
   void refresh(final Runnable next) {
      final List<String> urls;
      final ResultHandler handler;
      // The URLs and the handler are captured under the lock, so the fetch loop works on a fixed
      // list outside it.
      synchronized (this) {
         load();
         urls = new ArrayList<String>(groups.keySet());
         handler = resultHandler;
      }
      // With no known groups, next runs at once on the calling thread and the handler is not told
      // anything.
      if (urls.isEmpty()) {
         if (next != null) {
            next.run();
         }
         return;
      }
      if (handler != null) {
         // Start is reported on the calling thread; finish is posted to the main-thread queue.
         handler.onRequestStarted();
      }
      executor.execute(new Runnable() {
         @Override
         public void run() {
            try {
               for (String url : urls) {
                  fetch(url);
               }
            } finally {
               if (handler != null) {
                  callbackQueue.post(new Runnable() {
                     @Override
                     public void run() {
                        handler.onRequestFinished();
                     }
                  });
               }
               if (next != null) {
                  next.run();
               }
            }
         }
      });
   }

   private void fetch(final String url) {
      apiClient.fetchKeys(url, new ResponseHandler<Set<String>>() {
         @Override
         public void onOffline() {
         }

         @Override
         public void onNotModified() {
         }

         @Override
         public void onSuccess(Set<String> members, HttpURLConnection connection) {
            store(url, members);
         }

         @Override
         public void onError() {
            Logger.debug(TAG, "group fetch failed: " + url);
         }
      });
   }

   private synchronized void store(String url, Set<String> members) {
      load();
      // Replaces the URL's members in memory and in the table, where CONFLICT_REPLACE overwrites
      // the row with the same URL.
      groups.put(url, new HashSet<String>(members));
      ContentValues values = new ContentValues();
      values.put(COLUMN_URL, url);
      values.put(COLUMN_MEMBERS, new JSONArray(members).toString());
      database().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
   }

   private SQLiteDatabase database() {
      SQLiteDatabase db = dbProvider.get().getWritableDatabase();
      // Runs on every database access, so the table exists before the first query or insert.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_URL + " TEXT PRIMARY KEY, " + COLUMN_MEMBERS
            + " TEXT NOT NULL)");
      return db;
   }

   private void load() {
      if (groups != null) {
         return;
      }
      // Set before the query, so a malformed row ends the load with the rows read so far kept, and
      // the load is not run again.
      groups = new HashMap<String, Set<String>>();
      Cursor cursor = database().query(TABLE, new String[] { COLUMN_URL, COLUMN_MEMBERS }, null, null, null, null, null);
      try {
         while (cursor.moveToNext()) {
            Set<String> members = new HashSet<String>();
            // Members are stored as a JSON array of strings, the form that store writes.
            JSONArray array = new JSONArray(cursor.getString(1));
            for (int i = 0; i < array.length(); i++) {
               members.add(array.getString(i));
            }
            groups.put(cursor.getString(0), members);
         }
      } catch (JSONException e) {
         taskRunner.getStore().report(ErrorCode.INVALID_JSON, e);
      } finally {
         cursor.close();
      }
   }
}
