/*
 * Tests the event queue behind track and trackMetric: stored order and sequence chaining, the time
 * rule and the clock-jump record, the thousand-event overflow cap, per-experiment metric sums,
 * upload outcomes, and the acknowledgement left after an upload. Stored rows are read through
 * onSdk, which first flushes the task executor and drains the ConfigRegistry so queued events are
 * written before getPendingEvents runs. assertChained checks what every test's rows must keep:
 * sequence numbers rise by exactly one, and times strictly rise except at a clock-jump record.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {
   private SessionManager session;

   @Before
   public void setUp() {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      session = Apptimize.runtime.getSessionManager();
   }

   @After
   public void tearDown() {
      TestSdk.reset();
   }

   @Test
   public void trackedEventsStandInTheDatabaseInOrder() throws Exception {
      Apptimize.track("a");
      Apptimize.track("b", 2.0);
      Apptimize.trackMetric("c", 3.0);
      List<JSONObject> rows = rows();
      // setup's own SDK_INITIALIZED event is the first row, ahead of the three tracked ones.
      assertEquals(Arrays.asList("SDK_INITIALIZED", "a", "b", "c"), names(rows, 0));
      assertChained(rows);
   }

   @Test
   public void timesStayIncreasingUntilTheClockJumpsBackAMinute() throws Exception {
      // An event 30 s ahead of the clock: the real-time event after it is stamped ahead + 1 rather
      // than its earlier actual time, so times keep rising.
      long ahead = System.currentTimeMillis() + 30000L;
      session.eventLogger.dispatchNow(TrackBuilder.create().withName("ahead").setTime(ahead), SendMode.DEFERRED);
      Apptimize.track("behind");
      // far is 600 s ahead. The next track finds the clock well behind the last time, so it
      // inserts a clockJump record stamped with the current clock and stamps jump at now + 1. A 30
      // s gap does not trigger this, but a 600 s gap does.
      session.eventLogger.dispatchNow(TrackBuilder.create().withName("far").setTime(ahead + 600000L), SendMode.DEFERRED);
      Apptimize.track("jump");
      List<JSONObject> rows = rows();
      int n = rows.size();
      assertEquals(Arrays.asList("ahead", "behind", "far", "clockJump", "jump"), names(rows, n - 5));
      assertEquals(ahead + 1, rows.get(n - 4).getLong(BuildConfig.KEY_TIME));
      JSONObject clockJump = rows.get(n - 2);
      // The clockJump record carries the current clock both in its current-time field and as its
      // time, and that value is below ahead.
      long now = clockJump.getLong(ClockJumpBuilder.KEY_CURRENT_TIME);
      assertTrue(now < ahead);
      assertEquals(now, clockJump.getLong(BuildConfig.KEY_TIME));
      assertEquals(now + 1, rows.get(n - 1).getLong(BuildConfig.KEY_TIME));
      assertChained(rows);
   }

   @Test
   public void atAThousandQueuedEventsAnOverflowRecordTakesTheNextAndLaterOnesAreDropped() throws Exception {
      // 1001 events on top of SDK_INITIALIZED. SDK_INITIALIZED plus e0..e998 fill the queue to
      // 1000 rows, so e999 becomes an overflow record whose count field reads 1000, and e1000 is
      // dropped.
      for (int i = 0; i < 1001; i++) {
         session.eventLogger.trackEvent("e" + i, null);
      }
      List<JSONObject> rows = rows(); // SDK_INITIALIZED, e0 .. e998, overflow
      assertEquals(1001, rows.size());
      assertEquals("e998", rows.get(999).getString(BuildConfig.KEY_NAME));
      assertEquals(1000, rows.get(1000).getInt(OverflowBuilder.KEY_COUNT));
   }

   @Test
   public void metricsAddUpForTheExperimentsTakenPart() throws Exception {
      // metricsRecorder is private, so it is read by reflection; recordParticipation(7L) makes
      // experiment id 7 the entry the metrics are summed under.
      MetricsRecorder metrics = (MetricsRecorder) field(session, "metricsRecorder");
      metrics.recordParticipation(7L);
      Apptimize.track("a");
      Apptimize.track("a");
      Apptimize.track("b", 2.5);
      Apptimize.trackMetric("c", 1.5);
      Apptimize.trackMetric("c", 1.5);
      // track counts one per call or adds the given value, so a twice gives 2.0 and b gives 2.5.
      // trackMetric sums under the SUM_PREFIX name, so 1.5 + 1.5 gives 3.0.
      Map<String, Double> expected = new HashMap<>();
      expected.put("a", 2.0);
      expected.put("b", 2.5);
      expected.put(MetricsRecorder.SUM_PREFIX + "c", 3.0);
      assertEquals(expected, metrics.currentBatch().getCachedValues().get(7L).getMetrics());
   }

   /** The hidden request method ("") fails every online request before it connects: only error and offline run. */
   @Test
   public void uploadEndsInTheErrorOrOfflineHandler() throws Exception {
      Apptimize.track("a");
      List<JSONObject> rows = rows();
      session.uploadData(); // no state yet: logs and returns
      assertEquals(rows.size(), rows().size());

      String url = "http://127.0.0.1:9/";
      Properties properties = new Properties();
      properties.setProperty("", url); // the hidden upload-URL key reads ""
      // A separate ApiClient and EventPersister are built around a loopback URL, away from the
      // session's own uploader.
      ApiClient api = new ApiClient(new ResponseParser(), new Random(), new AppInfo("d", "1"), TestSdk.APP_KEY,
            Apptimize.sdkContext, Apptimize.networkMonitor);
      EventPersister persister = new EventPersister(TestSdk.APP_KEY, "d", api,
            new ExperimentStore(Apptimize.sdkContext, null), properties, Apptimize.sdkContext);
      // With the request failing, upload returns null and sets the private dirty flag, which is
      // read back below by reflection.
      assertNull(persister.upload(new ArrayList<>(), null, new EventBatch(new HashMap<>(), new ArrayList<>(), 0L),
            new HashMap<>(), new HashMap<>(), 0L, rows, null));
      assertTrue((Boolean) field(persister, "dirty"));

      List<String> outcomes = new ArrayList<>();
      ResponseHandler<JSONObject> handler = new ResponseHandler<JSONObject>() {
         public void onOffline() { outcomes.add("offline"); }
         public void onNotModified() { outcomes.add("not modified"); }
         public void onSuccess(JSONObject response, HttpURLConnection connection) { outcomes.add("success"); }
         public void onError() { outcomes.add("error"); }
      };
      api.postJson(url, "{}", handler);
      // With no active network, the second post takes the offline branch, so the outcomes are
      // error and then offline.
      shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      api.postJson(url, "{}", handler);
      assertEquals(Arrays.asList("error", "offline"), outcomes);
   }

   @Test
   public void handleUploadDeletesTheUploadedEventsAndRecordsTheResponse() throws Exception {
      Apptimize.track("a");
      Apptimize.track("b");
      List<JSONObject> sent = rows();
      // Stands in for the server's reply; its connect and disconnect do nothing, so no network is
      // touched.
      HttpURLConnection answer = new HttpURLConnection(new URL("http://127.0.0.1/")) {
         public void connect() { }
         public void disconnect() { }
         public boolean usingProxy() { return false; }
      };
      EventQueue queue = session.eventLogger;
      // handleUpload and the read of the pending list run in the same job on the SDK executor,
      // after earlier writes have landed.
      List<JSONObject> left = onSdk(() -> {
         queue.handleUpload(sent, answer);
         return queue.getPendingEvents();
      });
      // Only one row remains: the uploaded rows are gone, replaced by a response record whose min
      // and max sequence span the sent rows, and which takes the next sequence, last + 1.
      assertEquals(1, left.size());
      JSONObject ack = left.get(0);
      long last = sequence(sent.get(sent.size() - 1));
      assertEquals(ResponseBuilder.TYPE, ack.getInt(BuildConfig.KEY_TYPE));
      assertEquals(sequence(sent.get(0)), ack.getLong(ResponseBuilder.KEY_MIN_SEQUENCE));
      assertEquals(last, ack.getLong(ResponseBuilder.KEY_MAX_SEQUENCE));
      assertEquals(last + 1, sequence(ack));
   }

   /** Each event one above the one before, and later, except the clock-jump record, which takes the new clock. */
   private static void assertChained(List<JSONObject> rows) throws JSONException {
      for (int i = 1; i < rows.size(); i++) {
         assertEquals(sequence(rows.get(i - 1)) + 1, sequence(rows.get(i)));
         if (rows.get(i).getInt(BuildConfig.KEY_TYPE) != ClockJumpBuilder.TYPE) {
            assertTrue(rows.get(i).getLong(BuildConfig.KEY_TIME) > rows.get(i - 1).getLong(BuildConfig.KEY_TIME));
         }
      }
   }

   private static long sequence(JSONObject row) throws JSONException {
      return BuildConfig.sequenceOf(row);
   }

   private static List<String> names(List<JSONObject> rows, int from) throws JSONException {
      List<String> names = new ArrayList<>();
      for (JSONObject row : rows.subList(from, rows.size())) {
         names.add(row.getString(BuildConfig.KEY_NAME));
      }
      return names;
   }

   /** The stored events, once every event queued so far is stored. */
   private static List<JSONObject> rows() throws Exception {
      return onSdk(() -> Apptimize.runtime.getSessionManager().eventLogger.getPendingEvents());
   }

   /** Runs the job on the SDK's executor after the queued events have been handed to it. */
   @SuppressWarnings("unchecked")
   private static <T> T onSdk(Callable<T> job) throws Exception {
      // get() on the empty job returns only once taskExecutor has reached it, and drain() then
      // runs what the registry holds before the job is queued behind it.
      ThreadPools.taskExecutor.submit(() -> { }).get();
      ConfigRegistry registry = Apptimize.sdkContext.getExecutor();
      registry.drain();
      // A one-slot array carries the result out of the lambda, and a checked exception is rethrown
      // wrapped. The result is read as soon as execute returns, so the job must have run by then.
      Object[] result = new Object[1];
      registry.execute(() -> {
         try {
            result[0] = job.call();
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      return (T) result[0];
   }

   private static Object field(Object owner, String name) throws ReflectiveOperationException {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }
}
