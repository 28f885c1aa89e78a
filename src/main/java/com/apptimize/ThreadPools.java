/*
 * Builds every background executor once, when the class is first loaded, and gives each its own
 * Factory so that its threads carry the pool's name and a running number. The shared pool's work
 * queue is unbounded, and a ThreadPoolExecutor adds threads past its core size only when the queue
 * is full, so at most two threads run and further tasks wait in the queue. The four single-thread
 * executors each run their tasks one at a time in submission order, while the cached pool starts a
 * new thread whenever none is idle.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's background executors. All threads are daemon threads so that they never keep the host process alive.
 */
final class ThreadPools {

   /** Pool shared by the database providers, the image loader and the group store. */
   static final ThreadPoolExecutor sharedExecutor = new ThreadPoolExecutor(2, 4, 30L, TimeUnit.SECONDS,
         new LinkedBlockingQueue<Runnable>(), new Factory("shared"));

   /** Single thread that writes events to storage. */
   static final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new Factory("events"));

   /** Single thread behind the event queue's task queue. */
   static final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(new Factory("tasks"));

   /** Single thread that runs the listeners' callbacks in order. */
   static final ExecutorService callbacks = Executors.newSingleThreadExecutor(new Factory("callbacks"));

   /** Single thread for background work: saving and syncing state, publishing results. */
   static final ExecutorService worker = Executors.newSingleThreadExecutor(new Factory("worker"));

   /** Pool for one-off blocking jobs such as key verification. */
   static final ExecutorService executor = Executors.newCachedThreadPool(new Factory("executor"));

   private ThreadPools() {
   }

   private static final class Factory implements ThreadFactory {
      private final String prefix;
      private final AtomicInteger count = new AtomicInteger();

      Factory(String name) {
         this.prefix = ThreadPools.class.getSimpleName() + "-" + name + "-";
      }

      @Override
      public Thread newThread(Runnable runnable) {
         // Numbers start at 1 and count per factory, so the first shared thread is
         // ThreadPools-shared-1 and the next ThreadPools-shared-2.
         Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
         // Work still queued or running on these threads is abandoned when the process exits.
         thread.setDaemon(true);
         return thread;
      }
   }
}
