/*
 * Tests Apptimize.setup end to end, through TestSdk. A successful setup builds the runtime and
 * queues an SDK_INITIALIZED event that carries the app key. An unsupported configurable property
 * stops setup, logs a ConfigurationException and builds no runtime. A task posted to a
 * ReentrantTaskRunner runs once, at the next exit.
 */
package com.apptimize;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
   @After
   public void tearDown() {
      TestSdk.reset();
   }

   @Test
   public void setupBuildsTheRuntimeAndStoresTheInitializedEvent() throws Exception {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      assertNotNull(Apptimize.runtime);
      assertNotNull(Apptimize.sessionTracker); // the initializer's last step ran
      final EventQueue queue = Apptimize.runtime.getSessionManager().eventLogger;
      // the queue hands its events from the task thread to the SDK executor, which writes them to the database
      ThreadPools.taskExecutor.submit(new Runnable() {
         @Override
         public void run() {
         }
      }).get(5, TimeUnit.SECONDS);
      // Wrapped in a FutureTask and posted to the SDK executor, so getPendingEvents runs on the
      // thread that writes the events, and get can wait for the result.
      FutureTask<List<JSONObject>> read = new FutureTask<List<JSONObject>>(new Callable<List<JSONObject>>() {
         @Override
         public List<JSONObject> call() {
            return queue.getPendingEvents();
         }
      });
      Apptimize.sdkContext.getExecutor().post(read);
      Object appKey = null;
      // Events are matched by the name under BuildConfig.KEY_NAME; the app key is taken from the
      // SDK_INITIALIZED event's values.
      for (JSONObject event : read.get(5, TimeUnit.SECONDS)) {
         if (EventType.SDK_INITIALIZED.name().equals(event.getString(BuildConfig.KEY_NAME))) {
            appKey = event.getJSONObject(TrackEventBuilder.KEY_VALUES).get(""); // the key's name is a hidden string
         }
      }
      assertEquals(TestSdk.APP_KEY, appKey);
   }

   @Test
   public void unsupportedPropertyIsReportedAndNoRuntimeIsBuilt() {
      // reset comes first and start is used instead of setup, because setup would reset again and
      // discard the property.
      TestSdk.reset();
      Apptimize.configurableProperties.setProperty("unsupported", "1");
      TestSdk.start(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      assertNull(Apptimize.runtime);
      boolean reported = false;
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Apptimize.logTag)) {
         reported |= item.type == Log.ERROR && item.throwable instanceof ConfigurationException;
      }
      assertTrue(reported);
   }

   /** The SDK context runs a posted task at the next exit, and once only. */
   @Test
   public void postedTaskRunsOnceAtTheNextExit() {
      ReentrantTaskRunner runner = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
      AtomicInteger runs = new AtomicInteger();
      // Two enter/exit pairs follow a single post, yet the count ends at 1.
      runner.post(runs::incrementAndGet);
      for (int i = 0; i < 2; i++) {
         runner.enter();
         runner.exit();
      }
      assertEquals(1, runs.get());
   }
}
