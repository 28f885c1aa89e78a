/*
 * Tests multiprocess coordination: with multiprocess mode on, setup hosts a MessengerHub that
 * replays updates onto registered components and warns when a component's checksum disagrees with
 * the one sent. It also checks that the hub's lock has one owner at a time, that SnapshotTracker
 * saves its viewed ranges on pause and merges them on start, and that CryptoUtil checksums ignore
 * key order, list order and number type. Counter stands in as a SyncService whose checksum lags
 * its replay count by one, so a mismatch can be provoked on purpose. Warnings are counted from
 * ShadowLog entries under MessengerHub.tag.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
   /** A replicated component: the hub replays replay() on it, its checksum trails the replays by one. */
   static final class Counter implements SyncService {
      int replays;
      /**
       * Released on each flush, so the test can block until a replay has finished.
       */
      final Semaphore flushed = new Semaphore(0);

      public long checksum() {
         // After one replay this is 0 and after two it is 1, while each update sent carries
         // checksum 0.
         return replays - 1;
      }

      public void onResume() {
      }

      public void onPause() {
      }

      public void flush() {
         flushed.release();
      }

      void replay() {
         replays++;
      }
   }

   @After
   public void tearDown() {
      TestSdk.reset();
   }

   /**
    * Only WARN entries count, so other log output from the hub does not affect the check.
    */
   private static int warnings() {
      int count = 0;
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MessengerHub.tag)) {
         count += item.type == Log.WARN ? 1 : 0;
      }
      return count;
   }

   @Test
   public void multiProcessSetupHostsTheHubThatReplaysUpdatesAndReportsAChecksumMismatch() throws Exception {
      // The process id is fixed before setup.
      ShadowProcess.setPid(42);
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true).setMultiprocessModeEnabled(true));
      ConfigRegistry registry = Apptimize.sdkContext.getExecutor();
      // the registry registered with the hub and asked for its lock; the answers arrive on its reply thread
      for (int i = 0; i < 300 && !(registry.isReady() && registry.isActive()); i++) {
         Thread.sleep(10);
      }
      assertTrue(registry.isReady());
      assertTrue(registry.isActive());
      // every Bundle key is a hidden string (""): an update without data carries key null, operation null, checksum 0,
      // from process 0, so the replayed component is registered under null
      Counter counter = new Counter();
      new ProxyBuilder(counter).setName(null).addMethod(null, Counter.class.getDeclaredMethod("replay")).build(registry);
      for (int update = 1; update <= 2; update++) {
         // Only what is set, so the update carries no data.
         Message msg = Message.obtain();
         msg.what = IncomingHandler.UPDATE;
         registry.getMessenger().send(msg);
         // Waiting on flush ensures the replay has run before replays is read.
         assertTrue(counter.flushed.tryAcquire(5, TimeUnit.SECONDS));
         assertEquals(update, counter.replays);
         // checksum 0 after the first replay matches the sent one; 1 after the second does not and is reported
         assertEquals(update - 1, warnings());
      }
   }

   @Test
   public void withMultiProcessModeOffNoHubIsLinked() {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      ConfigRegistry registry = Apptimize.sdkContext.getExecutor();
      // With the mode off there is no messenger, yet the registry is ready and active at once
      // without waiting.
      assertNull(registry.getMessenger());
      assertTrue(registry.isReady() && registry.isActive());
   }

   @Test
   public void theLockHasOneOwnerAtATime() {
      MessengerHub hub = new MessengerHub(new ConfigRegistry(), RuntimeEnvironment.getApplication(), new UserState());
      final List<Integer> granted = new ArrayList<Integer>();
      // Overriding sendMessageAtTime records each reply's arg1 synchronously, so no looper has to
      // run.
      Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
         @Override
         public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            granted.add(msg.arg1);
            return true;
         }
      });
      // lock by 1, 2, 1 again; unlock by 2 (not the owner); lock by 2; unlock by 1; lock by 2, then 1
      int[][] steps = {{1, 1}, {1, 2}, {1, 1}, {0, 2}, {1, 2}, {0, 1}, {1, 2}, {1, 1}};
      for (int[] step : steps) {
         Message msg = Message.obtain();
         msg.arg1 = step[1];
         msg.replyTo = replies;
         if (step[0] == 1) {
            hub.handleLock(msg);
         } else {
            hub.handleUnlock(msg);
         }
      }
      // The eight requests produce six replies; the list pins which requests are answered and with
      // which arg1.
      assertEquals(Arrays.asList(1, 0, 1, 0, 1, 0), granted);
   }

   @Test
   public void theTrackersHistoryIsSavedOnPauseAndMergedOnStart() {
      ReentrantTaskRunner runner = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
      ObjectSource db = Database.lazyProvider(RuntimeEnvironment.getApplication(), DatabaseType.MAIN, ThreadPools.sharedExecutor);
      SnapshotTracker tracker = new SnapshotTracker(db, runner);
      // markViewed returns true for a new range and false for [6, 8], which is already covered.
      assertTrue(tracker.markViewed(5, 9));
      assertFalse(tracker.markViewed(6, 8)); // covered by [5, 9]
      // Pausing saves the history to the database; a new tracker on the same source reads it, sees
      // 7 as viewed and 10 as not, and computes the same checksum.
      tracker.onPause();
      SnapshotTracker next = new SnapshotTracker(db, runner);
      assertTrue(next.getViewInfo(7) && !next.getViewInfo(10));
      assertEquals(tracker.checksum(), next.checksum());
   }

   @Test
   public void checksumsIgnoreOrderAndNumberTypes() {
      // The two maps differ in key order, list element order and number type (1.0 versus 1L), yet
      // both checksum functions must agree on them.
      Map<String, Object> ab = new LinkedHashMap<String, Object>();
      ab.put("a", 1.0);
      ab.put("b", Arrays.asList("x", "y"));
      Map<String, Object> ba = new LinkedHashMap<String, Object>();
      ba.put("b", Arrays.asList("y", "x"));
      ba.put("a", 1L);
      assertEquals(CryptoUtil.mapChecksum(ab), CryptoUtil.mapChecksum(ba));
      assertEquals(CryptoUtil.checksum(ab), CryptoUtil.checksum(ba));
      // The int 2 and the float 2.0 give the same checksum, while 2.5 gives a different one.
      assertEquals(CryptoUtil.checksum(2), CryptoUtil.checksum(2.0f));
      assertNotEquals(CryptoUtil.checksum(2), CryptoUtil.checksum(2.5));
      // Changing a value changes the map checksum.
      ba.put("a", 2);
      assertNotEquals(CryptoUtil.mapChecksum(ab), CryptoUtil.mapChecksum(ba));
      // a key and its value do not swap places
      assertNotEquals(CryptoUtil.mapChecksum(Collections.singletonMap("a", "b")),
            CryptoUtil.mapChecksum(Collections.singletonMap("b", "a")));
   }
}
