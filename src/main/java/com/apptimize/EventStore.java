/*
 * Buffers event records in memory, in order, until they reach the database by one of two paths.
 * flush() copies the buffer on the event executor, inserts it in its own transaction, and, after a
 * commit, removes exactly the records it wrote. apply() inserts the buffer into a caller's
 * transaction and remembers the count, and onCommitted() then removes that many from the front.
 * The buffer and the count are guarded by this object's lock, and database work runs outside it,
 * so record() never waits on a write.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Write-behind buffer in front of the event rows of the database: {@link #record} keeps a record, {@link #flush()}
 * writes the buffer out on the event executor, {@link #apply} writes it into a caller's transaction, to be dropped
 * by {@link #onCommitted()} once that transaction is committed. Records keep their order.
 */
class EventStore {
   private static final String TAG = EventStore.class.getSimpleName();

   private final ObjectSource dbProvider;
   private final ReentrantTaskRunner sdk;
   private final ExecutorService executor;
   /**
    * Insertion order is kept, and committed records are always removed from the front.
    */
   private final List<BuildConfig> buffer = new ArrayList<BuildConfig>();
   /**
    * The number of records the last apply wrote; onCommitted removes exactly this many.
    */
   private int applied;
   private boolean shutdown;

   EventStore(ObjectSource dbProvider, ReentrantTaskRunner sdk, ExecutorService executor) {
      this.dbProvider = dbProvider;
      this.sdk = sdk;
      this.executor = executor;
   }

   static EventStore create(ObjectSource dbProvider, ReentrantTaskRunner sdk, ExecutorService executor) {
      return new EventStore(dbProvider, sdk, executor);
   }

   /** Keeps a record until the next flush. */
   synchronized void record(BuildConfig config) {
      // After shutdown, records are dropped with a warning and never written.
      if (shutdown) {
         Logger.warn(TAG, "record after shutdown: " + config.getType());
         return;
      }
      buffer.add(config);
   }

   /** @return the number of records not yet in the database */
   synchronized int size() {
      return buffer.size();
   }

   /**
    * Writes the buffered records to the database on the event executor and returns once they are committed.
    */
   void flush() {
      // Checked once; records added after this check wait for the next flush.
      if (size() == 0) {
         return;
      }
      final Runnable write = new Runnable() {
         @Override
         public void run() {
            writeBuffer();
         }
      };
      try {
         Future<?> done = executor.submit(write);
         // Blocks the caller until the write has finished on the executor.
         done.get();
      } catch (RejectedExecutionException e) {
         // If the executor refuses the task, the write runs on the caller's thread instead.
         write.run();
      } catch (InterruptedException e) {
         // The interrupt flag is set again so that the caller still sees the interruption; the
         // write may still be running.
         Thread.currentThread().interrupt();
         Logger.warn(TAG, "flush interrupted", e);
      } catch (ExecutionException e) {
         // The write's own exception arrives wrapped and is logged, and the records stay buffered.
         Logger.error(TAG, "flush failed", e.getCause());
      }
   }

   private void writeBuffer() {
      final List<BuildConfig> batch;
      synchronized (this) {
         // A snapshot is taken under the lock, so records can be added while the transaction runs.
         batch = new ArrayList<BuildConfig>(buffer);
      }
      if (batch.isEmpty()) {
         return;
      }
      final Transaction tx = dbProvider.get().openTransaction();
      boolean commit = false;
      try {
         tx.insert(batch);
         tx.markSuccessful();
         commit = true;
      } finally {
         // The transaction is always ended; without markSuccessful it is not committed, and the
         // buffer keeps the records.
         tx.end();
         if (commit) {
            synchronized (this) {
               // Only the snapshot's count is removed: with 3 records written and 2 added
               // meanwhile, the first 3 go and 2 remain.
               buffer.subList(0, batch.size()).clear();
            }
         }
      }
   }

   /** Writes the buffered records into the given transaction. */
   synchronized void apply(Transaction tx) {
      // Records added between apply and onCommitted are not counted, so they stay buffered.
      applied = buffer.size();
      if (applied > 0) {
         tx.insert(new ArrayList<BuildConfig>(buffer.subList(0, applied)));
      }
   }

   /** Drops the records written by the last {@link #apply}, whose transaction was committed. */
   synchronized void onCommitted() {
      buffer.subList(0, applied).clear();
      applied = 0;
   }

   /** Writes what is buffered and takes no record after. */
   void shutdown() {
      // Buffered records are written before the flag is set, so records added during that flush
      // are still kept.
      flush();
      synchronized (this) {
         shutdown = true;
      }
   }
}
