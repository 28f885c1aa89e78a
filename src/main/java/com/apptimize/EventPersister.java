/*
 * Batches result uploads behind a dirty flag. markDirty() sets the flag and posts uploadTask once,
 * UPLOAD_DELAY_MS later, on the SDK executor. When the task runs it clears the flag and asks the
 * attached session to upload, and the session calls upload() to post a JSON body to the API URL.
 * If the post fails or the device is offline, upload() marks the results dirty again, so the retry
 * is another delayed pass. The flags and the session are guarded by this object's lock. Nothing is
 * scheduled before attach(), and nothing runs after shutdown().
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the results: a change marks them dirty ({@link #markDirty()}), and a while later, on the SDK's executor,
 * the session gathers them and hands them to {@link #upload}, which posts them to the API.
 */
final class EventPersister {
   private static final String TAG = EventPersister.class.getSimpleName();

   /** How long after a change the results are uploaded. */
   static final long UPLOAD_DELAY_MS = 10000L;

   private final String appKey;
   private final String deviceId;
   private final ApiClient apiClient;
   private final ExperimentStore experimentStore;
   private final String url;
   private final ReentrantTaskRunner taskRunner;

   private SessionManager sessionManager;
   private boolean dirty;
   private boolean scheduled;
   private boolean shutdown;

   /**
    * Clears scheduled first, so a change made during the upload schedules a new pass; the flags
    * are checked under the lock, but uploadData runs outside it, because upload's handlers call
    * markDirty, which takes the lock.
    */
   private final Runnable uploadTask = new Runnable() {
      @Override
      public void run() {
         SessionManager session;
         synchronized (EventPersister.this) {
            scheduled = false;
            if (shutdown || !dirty || sessionManager == null) {
               return;
            }
            // Cleared before the upload; a failed upload sets it again through markDirty.
            dirty = false;
            session = sessionManager;
         }
         session.uploadData();
      }
   };

   EventPersister(String appKey, String deviceId, ApiClient apiClient, ExperimentStore experimentStore,
         Properties properties, ReentrantTaskRunner taskRunner) {
      this.appKey = appKey;
      this.deviceId = deviceId;
      this.apiClient = apiClient;
      this.experimentStore = experimentStore;
      // May be null, in which case every upload returns null without posting.
      this.url = ApptimizeRuntime.resolveApiUrl(properties);
      this.taskRunner = taskRunner;
   }

   /** The session whose results are uploaded. */
   synchronized void attach(SessionManager sessionManager) {
      this.sessionManager = sessionManager;
      // Changes made before a session was attached could not be scheduled, because schedule needs
      // a session, so they are scheduled here.
      if (dirty) {
         schedule(UPLOAD_DELAY_MS);
      }
   }

   /** The results changed: upload them a while later. */
   synchronized void markDirty() {
      dirty = true;
      // While a pass is pending, further calls only set dirty: with changes at 0 s, 4 s and 9 s
      // there is one upload, at 10 s.
      schedule(UPLOAD_DELAY_MS);
   }

   /** Uploads the results now if they changed. */
   synchronized void flush() {
      if (dirty && !shutdown) {
         // Posts at once, even if a delayed pass is pending; whichever runs second finds dirty
         // cleared and returns.
         scheduled = true;
         taskRunner.getExecutor().post(uploadTask);
      }
   }

   /** Uploads no more. */
   synchronized void shutdown() {
      // Passes already posted still run, but they return without uploading, and no new passes are
      // scheduled.
      shutdown = true;
   }

   private void schedule(long delay) {
      if (!scheduled && !shutdown && sessionManager != null) {
         scheduled = true;
         taskRunner.getExecutor().postDelayed(uploadTask, delay);
      }
   }

   /**
    * Posts the results to the API.
    *
    * @return the answered connection, or null when nothing was uploaded
    */
   HttpURLConnection upload(List<ExperimentRecord> variants, EventRecord record, EventBatch results,
         Map<String, Map<String, Object>> attributes, Map<String, Object> customAttributes, long sequenceNumber,
         List<JSONObject> events, StateSnapshot snapshot) {
      if (url == null) {
         Logger.verbose(TAG, "no upload URL");
         return null;
      }
      final String body;
      try {
         JSONObject json = new JSONObject();
         json.put("appKey", appKey);
         json.put("deviceId", deviceId);
         // With no record, userId is sent as JSON null.
         json.put("userId", record == null ? JSONObject.NULL : JsonMaps.toJsonValue(record.getUserId()));
         json.put("sequence", sequenceNumber);
         JSONArray variantIds = new JSONArray();
         for (ExperimentRecord variant : variants) {
            variantIds.put(variant.getVariantId());
         }
         json.put("variants", variantIds);
         JSONArray metrics = new JSONArray();
         // The cached results go first and the listed results follow, all in one results array.
         for (ResultValue value : results.getCachedValues().values()) {
            metrics.put(toJson(value));
         }
         for (ResultValue value : results.getValues()) {
            metrics.put(toJson(value));
         }
         json.put("results", metrics);
         json.put("attributes", JsonMaps.toJsonValue(attributes));
         json.put("customAttributes", JsonMaps.toJsonValue(customAttributes));
         json.put("events", new JSONArray(events));
         if (snapshot != null) {
            json.put("experiments", JsonMaps.toJsonValue(snapshot.getExperimentIds()));
         }
         json.put("platform", experimentStore.getSnapshot().toJson());
         body = json.toString();
      } catch (JSONException e) {
         // A body that cannot be built is reported as INVALID_JSON, and null is returned without
         // posting.
         taskRunner.getStore().report(ErrorCode.INVALID_JSON, e);
         return null;
      }
      // Read right after postJson returns, so a connection is returned only if onSuccess ran
      // before that; otherwise the result is null.
      final AtomicReference<HttpURLConnection> answered = new AtomicReference<HttpURLConnection>();
      apiClient.postJson(url, body, new ResponseHandler<JSONObject>() {
         @Override
         public void onOffline() {
            // Offline: the results are marked dirty, so they are retried after another
            // UPLOAD_DELAY_MS.
            markDirty();
         }

         @Override
         public void onNotModified() {
         }

         @Override
         public void onSuccess(JSONObject response, HttpURLConnection connection) {
            answered.set(connection);
         }

         @Override
         public void onError() {
            markDirty();
         }
      });
      return answered.get();
   }

   private static JSONObject toJson(ResultValue value) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", value.getExperimentId());
      json.put("metrics", JsonMaps.toJsonValue(value.getMetrics()));
      return json;
   }
}
