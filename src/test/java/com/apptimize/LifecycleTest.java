/*
 * Tests ForegroundTracker, which turns activity start and stop into foreground and delayed
 * background callbacks, alongside ConfigCache's pause and server-sent disabled lists, StorageUtils
 * flag files and PreferenceStore. setUp wires the tracker to a LifecycleDispatcher on the app and
 * to an unpaused ConfigCache, and counts the listener's foreground and background calls in up and
 * down. Only the first test waits for the real background timeout; the others call
 * dispatchBackground directly. tearDown clears the Apptimize static state through TestSdk.reset.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
   /**
    * Atomic because the background callback can arrive from the timer while the test thread polls.
    */
   private final AtomicInteger up = new AtomicInteger(), down = new AtomicInteger();
   private Application app;
   private ReentrantTaskRunner rtr;
   private ConfigCache cache;
   private ForegroundTracker tracker;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      rtr = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
      cache = new ConfigCache(app, rtr, false, true);
      // Unpaused so that listeners hear events; a paused cache silences them.
      cache.setPaused(false);
      // built as SdkInitializer builds it
      tracker = new ForegroundTracker(new LifecycleDispatcher(app), rtr, cache);
      tracker.addListener(new ForegroundListener() {
         public void onForeground(Activity activity) {
            up.incrementAndGet();
         }

         public void onBackground() {
            down.incrementAndGet();
         }
      });
   }

   @After
   public void tearDown() {
      TestSdk.reset();
   }

   private static ActivityController<Activity> host() {
      // setup() drives the activity through create, start and resume, so one call counts as the
      // app coming to the foreground.
      return Robolectric.buildActivity(Activity.class).setup();
   }

   private void assertCalls(boolean foreground, int ups, int downs) {
      assertEquals(foreground, tracker.isForeground());
      assertEquals(ups, up.get());
      assertEquals(downs, down.get());
   }

   @Test
   public void hostActivityBringsForegroundThenBackgroundAfter600ms() throws Exception {
      assertCalls(false, 0, 0);
      ActivityController<Activity> a = host();
      assertCalls(true, 1, 0);
      a.pause().stop();
      long stopped = System.nanoTime();
      assertCalls(true, 1, 0);
      // Polls every 5 ms for up to three seconds for the background callback.
      while (down.get() == 0 && System.nanoTime() - stopped < 3_000_000_000L) {
         Thread.sleep(5);
      }
      // More than 500 ms must have passed, so backgrounding is delayed rather than immediate on
      // stop.
      assertTrue(System.nanoTime() - stopped > 500_000_000L);
      assertCalls(false, 1, 1);
   }

   // the rest runs the timeout as the timer would, at once
   @Test
   public void restartWithin600msStaysInForeground() {
      ActivityController<Activity> a = host();
      a.pause().stop();
      // Restarting before the timeout means the later dispatchBackground finds a started activity
      // and reports nothing.
      a.start();
      tracker.dispatchBackground();
      assertCalls(true, 1, 0);
   }

   @Test
   public void onlyTheLastStoppedActivitySendsToBackground() {
      ActivityController<Activity> a = host(), b = host();
      assertCalls(true, 1, 0);
      a.pause().stop();
      // b is still started, so a's stop alone does not send the app to the background.
      tracker.dispatchBackground();
      assertCalls(true, 1, 0);
      b.pause().stop();
      tracker.dispatchBackground();
      // A repeated dispatch after the app is already in the background adds no second callback, so
      // down stays 1.
      tracker.dispatchBackground();
      assertCalls(false, 1, 1);
      // A new activity brings the app back to the foreground, so up becomes 2.
      host();
      assertCalls(true, 2, 1);
   }

   @Test
   public void pausedKillSwitchSilencesListeners() {
      // With the cache paused, neither callback fires and the tracker never reports foreground.
      cache.setPaused(true);
      host().pause().stop();
      tracker.dispatchBackground();
      assertCalls(false, 0, 0);
   }

   @Test
   public void serverDisabledListStopsTheSdkAndLogsAreSwallowed() throws Exception {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      assertNotNull(Apptimize.runtime);
      String[] id = new String[1];
      // The callback hands back the id string, which is captured in a one-element array because
      // the lambda can only use effectively final locals.
      PreferenceStore.getInstance().addCallback(app, r -> id[0] = r);
      // the hidden list keys read ""
      Apptimize.logMonitor.applyServerLists(new JSONObject().put("", new JSONArray().put("other")));
      assertNotNull(Apptimize.runtime);
      // A list holding this device's own id pauses the cache and clears the runtime, while the
      // "other" entry before it changed nothing.
      Apptimize.logMonitor.applyServerLists(new JSONObject().put("", new JSONArray().put(id[0])));
      assertTrue(Apptimize.logMonitor.isPaused());
      assertNull(Apptimize.runtime);
      ShadowLog.clear();
      // After the stop, getSdkVersion answers an empty string, and the last entry under the SDK's
      // log tag is the id itself.
      assertEquals("", Apptimize.getSdkVersion());
      List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Apptimize.logTag);
      assertEquals(id[0], logs.get(logs.size() - 1).msg);
   }

   @Test
   public void flagFileIsReadWithItsDateAndRemoved() throws Exception {
      // setUp's ConfigCache, with its hidden "" file names, left a plain file where the files folder was
      app.getFilesDir().delete();
      app.getFilesDir().mkdirs();
      File file = new File(app.getFilesDir(), "flag");
      new FileWriter(file).append("x").close();
      // The modification time set here is what getDate later returns.
      file.setLastModified(1_600_000_000_000L);
      FlagInfo info = StorageUtils.fetch(app, rtr, "flag");
      assertEquals(1_600_000_000_000L, info.getDate().getTime());
      // A successful fetch deletes the file, so a second fetch returns null.
      assertFalse(file.exists());
      assertNull(StorageUtils.fetch(app, rtr, "flag"));
      // fetchAndReset returns null for an absent file but leaves a file behind.
      assertNull(StorageUtils.fetchAndReset(app, rtr, "flag"));
      assertTrue(file.exists());
   }

   @Test
   public void preferencesAreReadBack() {
      // Values written through the singleton store are read back with their types.
      PreferenceStore store = PreferenceStore.getInstance();
      store.putString(app, "k", "v");
      store.putBoolean(app, "b", true);
      assertEquals("v", store.getString(app, "k", null));
      assertTrue(store.getBoolean(app, "b", false));
   }
}
