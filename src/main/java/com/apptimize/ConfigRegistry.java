/*
 * Serializes the SDK's work: tasks run one at a time, either directly on the caller's thread
 * through execute or queued on a single daemon worker through post and postDelayed, and all of
 * them pass through the same lock. It also maps component names to their ScriptInvoker proxies and
 * relays their operations. With a hub, updates go to the hub's Messenger and answers come back
 * through a ReplyHandler that reposts them onto the executor; without one, updates go to the local
 * MessengerBase. The hub grants registration and a lock, which isReady and isActive report, and
 * start uses isActive to choose between running the callback and asking for the lock.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's serial executor (one task at a time, in order) and the registry of the replicated components'
 * proxies ({@link ScriptInvoker}), linked to the other processes of the app through the hub ({@link MessengerHub}).
 * Without a hub (a single process) operations stay in this process ({@link MessengerStub}).
 */
final class ConfigRegistry implements MessageHandler {
   static final String TAG = ConfigRegistry.class.getSimpleName();

   /** the proxies by component name */
   private final Map<String, ScriptInvoker> invokers = new HashMap<String, ScriptInvoker>();

   /** held while a task runs; tasks run one at a time */
   private final Object serial = new Object();

   /** the thread running a task, null if none */
   private volatile Thread current;

   /** runs the posted tasks in order */
   private final ScheduledThreadPoolExecutor worker;

   /** the hub, if this process hosts it, a stub otherwise */
   private MessengerBase messenger = new MessengerStub();

   /** the hub's messenger, null in a single process */
   private volatile Messenger hub;

   /** this process's messenger for the hub's answers */
   private Messenger replyMessenger;

   /** registered with the hub */
   private volatile boolean registered = false;

   /** this process holds the hub's lock */
   private volatile boolean lockHeld = false;

   /**
    * Volatile because stop clears it while start may be reading it on another thread.
    */
   private volatile ExecutorCallback callback;

   ConfigRegistry() {
      worker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
         @Override
         public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            // The thread is a daemon, so a pending or delayed task does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
         }
      });
   }

   void register(String name, ScriptInvoker invoker) {
      synchronized (invokers) {
         invokers.put(name, invoker);
      }
   }

   ScriptInvoker getInvoker(String name) {
      synchronized (invokers) {
         return invokers.get(name);
      }
   }

   /** Runs the task, after the task running now, and returns when it is done. */
   void execute(Runnable task) {
      // The lock is reentrant, so a task may call execute again on the same thread; saving and
      // restoring the previous owner keeps isCurrentThread true for the outer task after the inner
      // one finishes.
      synchronized (serial) {
         Thread previous = current;
         current = Thread.currentThread();
         try {
            task.run();
         } finally {
            current = previous;
         }
      }
   }

   /** Runs the task later, after the tasks posted before it. */
   void post(final Runnable task) {
      worker.execute(new Runnable() {
         @Override
         public void run() {
            execute(task);
         }
      });
   }

   /** Runs the task after the delay. */
   void postDelayed(final Runnable task, long delayMs) {
      worker.schedule(new Runnable() {
         @Override
         public void run() {
            execute(task);
         }
      }, delayMs, TimeUnit.MILLISECONDS);
   }

   /** Waits until the tasks posted so far have run. */
   void drain() {
      // On the thread running a task, waiting would deadlock, either on the single worker or on
      // the lock this thread already holds, so drain returns at once.
      if (isCurrentThread()) {
         return;
      }
      try {
         // The empty task runs only after everything already queued with no delay, so get()
         // returns once those have run; delayed tasks that are not yet due are not waited for.
         worker.submit(new Runnable() {
            @Override
            public void run() {
            }
         }).get();
      } catch (InterruptedException e) {
         // Restores the interrupt flag so the caller can still see the interruption.
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         Logger.error(TAG, "", e);
      }
   }

   boolean isCurrentThread() {
      return current == Thread.currentThread();
   }

   /**
    * A call from the wrong thread is only logged with that thread's name; it does not throw.
    */
   void verifyThread() {
      if (!isCurrentThread()) {
         Logger.debug(TAG, Thread.currentThread().getName());
      }
   }

   /** in a single process, or registered with the hub */
   boolean isReady() {
      return hub == null || registered;
   }

   /** in a single process, or holding the hub's lock */
   boolean isActive() {
      return hub == null || lockHeld;
   }

   void setCallback(ExecutorCallback callback) {
      this.callback = callback;
   }

   /** Runs the callback if this process may hold the session, otherwise asks for the lock and lets it retry. */
   void start() {
      // Read once into a local, because stop may clear the field while the posted task is waiting.
      final ExecutorCallback started = callback;
      if (started == null) {
         return;
      }
      post(new Runnable() {
         @Override
         public void run() {
            // Whether this process holds the lock is decided when the task runs on the executor,
            // not when start is called.
            if (isActive()) {
               started.execute();
            } else {
               requestLock();
               started.reschedule();
            }
         }
      });
   }

   /** Ends the session and gives the lock back. */
   void stop() {
      callback = null;
      Messenger target = hub;
      // The unlock is sent only when this process thinks it holds the lock; the flag is cleared
      // before sending, so it is false even if the send fails.
      if (target != null && lockHeld) {
         lockHeld = false;
         Message msg = Message.obtain();
         msg.what = IncomingHandler.UNLOCK;
         // The process id tells the hub which process is giving the lock back.
         msg.arg1 = android.os.Process.myPid();
         send(target, msg);
      }
   }

   /** Hosts the hub in this process (the main process) and links to it. */
   synchronized void hostHub(Context context, UserState clock) {
      MessengerHub messengerHub = new MessengerHub(this, context, clock);
      messenger = messengerHub;
      // The hosting process links to its own hub just as the other processes do.
      connect(messengerHub.getMessenger());
   }

   /** Links this process to the hub: registers and asks for the lock. */
   synchronized void connect(Messenger hubMessenger) {
      hub = hubMessenger;
      // Until the hub answers with what 4 and 3, isReady and isActive stay false for a non-null
      // hub.
      registered = false;
      lockHeld = false;
      Message msg = Message.obtain();
      msg.what = IncomingHandler.REGISTER;
      Bundle data = new Bundle();
      data.putInt(MessengerHub.strings[13], android.os.Process.myPid());
      msg.setData(data);
      // The reply messenger is where the hub sends its answers, which then reach processMessage
      // through ReplyHandler.
      msg.replyTo = getReplyMessenger();
      send(hubMessenger, msg);
      requestLock();
   }

   /** the hub's messenger, for the processes to link to; null in a single process */
   Messenger getMessenger() {
      return hub;
   }

   private void requestLock() {
      Messenger target = hub;
      if (target == null) {
         return;
      }
      Message msg = Message.obtain();
      msg.what = IncomingHandler.LOCK;
      msg.arg1 = android.os.Process.myPid();
      msg.replyTo = getReplyMessenger();
      send(target, msg);
   }

   private synchronized Messenger getReplyMessenger() {
      // Created on first use under the instance lock, so one registry gets only one reply
      // messenger and its looper thread.
      if (replyMessenger == null) {
         replyMessenger = new Messenger(new ReplyHandler(this, LooperThread.create().getLooper()));
      }
      return replyMessenger;
   }

   /** the bundle of an operation: component, operation, checksum, arguments and the sending process */
   static Bundle updateData(String key, String op, long checksum, Object[] args) {
      Bundle data = new Bundle();
      data.putString(MessengerHub.strings[8], key);
      data.putString(MessengerHub.strings[7], op);
      data.putLong(MessengerHub.strings[10], checksum);
      data.putSerializable(MessengerHub.strings[6], args);
      data.putInt(MessengerHub.strings[5], android.os.Process.myPid());
      return data;
   }

   /** Sends an operation applied in this process to the hub. */
   void sendUpdate(String key, String op, long checksum, Object[] args) {
      Message msg = Message.obtain();
      msg.what = IncomingHandler.UPDATE;
      msg.setData(updateData(key, op, checksum, args));
      Messenger target = hub;
      // In a single process, the operation is handed straight to the local stub instead of being
      // sent.
      if (target == null) {
         messenger.handleUpdate(msg);
      } else {
         send(target, msg);
      }
   }

   /** Sends a component's checksum to the other processes. */
   void broadcast(String key, long checksum) {
      messenger.broadcastValue(key, checksum);
   }

   private void send(Messenger target, Message msg) {
      try {
         // A RemoteException is logged and not rethrown, so that message is lost and the caller
         // carries on.
         target.send(msg);
      } catch (RemoteException e) {
         Logger.error(TAG, "", e);
      }
   }

   /** The hub's answers, on the executor. */
   @Override
   public void processMessage(Message msg) {
      Bundle data = msg.getData();
      // The class loader is needed before reading values, so that serializable arguments of SDK
      // classes can be rebuilt from the bundle.
      data.setClassLoader(ConfigRegistry.class.getClassLoader());
      switch (msg.what) {
         case 1: {
            // checksum of a component after an operation in another process
            ScriptInvoker invoker = getInvoker(data.getString(MessengerHub.strings[1]));
            long value = data.getLong(MessengerHub.strings[0]);
            // A checksum mismatch is only logged; the local store is left unchanged.
            if (invoker != null && invoker.getStore().checksum() != value) {
               Logger.warn(TAG, invoker.getName() + " " + value);
            }
            break;
         }
         case 2: {
            // an operation handed to every process
            if (data.getInt(MessengerHub.strings[5]) == android.os.Process.myPid()) {
               break;
            }
            ScriptInvoker invoker = getInvoker(data.getString(MessengerHub.strings[8]));
            if (invoker != null) {
               invoker.apply(data.getString(MessengerHub.strings[7]), (Object[]) data.getSerializable(MessengerHub.strings[6]));
            }
            break;
         }
         case 3:
            // An arg1 of 1 grants the lock; any other value means this process does not hold it.
            lockHeld = msg.arg1 == 1;
            break;
         case 4:
            registered = true;
            break;
         // Clears both registration and the lock, so isReady and isActive are false until the hub
         // answers again.
         case 5:
            registered = false;
            lockHeld = false;
            break;
         default:
            break;
      }
   }

   /** Hands the hub's answers to the executor. */
   private static final class ReplyHandler extends Handler {
      private final ConfigRegistry registry;

      ReplyHandler(ConfigRegistry registry, Looper looper) {
         super(looper);
         this.registry = registry;
      }

      @Override
      public void handleMessage(Message msg) {
         // The message is copied because the Looper recycles the original once handleMessage
         // returns, before the posted task runs.
         registry.post(new MessageDispatchTask(registry, Message.obtain(msg)));
      }
   }
}
