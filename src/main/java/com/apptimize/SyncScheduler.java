/*
 * Restores each registered handler's stored string into the tracker once at start, then checks
 * every 60 seconds and writes all handlers' strings back when the owner's checksum has changed
 * since the last save. stop cancels the timer and writes once more without the check. Handlers are
 * kept in registration order, so restore and save run in that order, and handlers must be
 * registered before start because start reads storage only once.
 */
package com.apptimize;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps {@link SnapshotTracker}'s state in the database: {@link #start()} merges the stored state of every
 * registered handler into the tracker and then saves it every minute while it changes; {@link #stop()} saves it
 * a last time.
 */
final class SyncScheduler {
   private static final String TAG = SyncScheduler.class.getSimpleName();

   /** the key of the tracker's history */
   static final String SYNC_KEY = "snapshot_history";

   private static final long SAVE_INTERVAL_MS = 60000L;

   private final SnapshotTracker owner;
   private final ObjectSource source;
   private final ServiceProvider settings;
   /**
    * Each key is the database key under which that handler's string is stored.
    */
   private final Map<String, SyncHandler> handlers = new LinkedHashMap<String, SyncHandler>();
   private DelayedTask saveTask;
   private boolean started = false;

   /** the owner's checksum at the last save */
   private volatile long savedChecksum;

   SyncScheduler(SnapshotTracker owner, ObjectSource source, ServiceProvider settings) {
      this.owner = owner;
      this.source = source;
      this.settings = settings;
   }

   synchronized void register(String key, SyncHandler handler) {
      handlers.put(key, handler);
   }

   synchronized void start() {
      if (started) {
         return;
      }
      started = true;
      for (Map.Entry<String, SyncHandler> entry : handlers.entrySet()) {
         String stored = StateStore.read(source.get(), entry.getKey());
         if (stored != null) {
            entry.getValue().restore(stored);
         }
      }
      // Taking the checksum after the restore means the restored state alone does not count as a
      // change, so the first timer tick skips the write if nothing else moved.
      savedChecksum = owner.checksum();
      if (saveTask == null) {
         saveTask = settings.getClock().createDelayedTask(new Runnable() {
            @Override
            public void run() {
               save(false);
               synchronized (SyncScheduler.this) {
                  if (started) {
                     // Rescheduling from inside the task, and only while started, makes the save
                     // repeat every 60000 ms until stop clears the flag.
                     saveTask.schedule(SAVE_INTERVAL_MS);
                  }
               }
            }
         });
      }
      saveTask.schedule(SAVE_INTERVAL_MS);
   }

   void stop() {
      synchronized (this) {
         if (!started) {
            return;
         }
         started = false;
         saveTask.cancel();
      }
      // Passing true writes even when the checksum matches, and this runs outside the lock so the
      // writes do not block register or start.
      save(true);
   }

   /** Writes the handlers' state unless the owner's checksum is the one last saved. */
   private void save(boolean always) {
      Map<String, SyncHandler> copy;
      synchronized (this) {
         copy = new LinkedHashMap<String, SyncHandler>(handlers);
      }
      long checksum = owner.checksum();
      // e.g. a checksum of 42 at the last save and 42 now makes a timer save return without
      // writing; 43 now writes every handler and makes 43 the saved value.
      if (!always && checksum == savedChecksum) {
         return;
      }
      for (Map.Entry<String, SyncHandler> entry : copy.entrySet()) {
         try {
            // A handler whose save throws is logged and skipped, the others are still written, and
            // the checksum is still marked as saved.
            StateStore.write(source.get(), entry.getKey(), entry.getValue().save());
         } catch (JSONException e) {
            Logger.warn(TAG, e.toString());
         }
      }
      savedChecksum = checksum;
   }
}
