/*
 * Drives periodic metadata fetches through one DelayedTask. create schedules the first fetch at
 * once, and every fetch, whatever its outcome, schedules the next one interval later. A response
 * is acted on only if it parses into an ExperimentConfig. Then the server lists are applied, the
 * revision is recorded, the config goes to the session manager, and the app's listener runs, on
 * the main handler when there is one. The revision and the shutdown flag are shared between
 * threads and guarded by the object's monitor.
 */
package com.apptimize;

import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The config fetcher: fetches the experiment metadata from the API at an interval and hands each new revision to
 * the session ({@link SessionManager#enrollUser}), the device lists to the kill switch
 * ({@link ConfigCache#applyServerLists}) and tells the app's listener on the main thread.
 */
final class DataStore {
   private static final String TAG = DataStore.class.getSimpleName();

   /** Fetch interval in developer mode and otherwise, when no property sets one. */
   static final long DEVELOPER_INTERVAL_MS = 30000L;
   /**
    * 15 * 60 * 1000 = 900000 ms, that is, 15 minutes.
    */
   static final long DEFAULT_INTERVAL_MS = 15L * 60L * 1000L;

   private final ApiClient apiClient;
   private final SessionManager sessionManager;
   private final Runnable eventListener;
   private final ConfigCache configCache;
   private final Handler mainHandler;
   private final ReentrantTaskRunner taskRunner;
   private final String url;
   private final long interval;
   /**
    * Scheduling this task again replaces a pending run, so an immediate fetch takes the place of
    * the waiting periodic one.
    */
   private final DelayedTask fetchTask;

   /** the revision of the metadata the session has, sent with the next request */
   private String revision;
   private boolean shutdown;

   private DataStore(ApiClient apiClient, SessionManager sessionManager, Properties properties, Runnable eventListener,
         ConfigCache configCache, Handler mainHandler, ExperimentStore experimentStore, ReentrantTaskRunner taskRunner,
         boolean developerMode) {
      this.apiClient = apiClient;
      this.sessionManager = sessionManager;
      this.eventListener = eventListener;
      this.configCache = configCache;
      this.mainHandler = mainHandler;
      this.taskRunner = taskRunner;
      this.url = ApptimizeRuntime.resolveApiUrl(properties);
      // The developer-mode property is read only in developer mode and the normal one only
      // otherwise. With neither set, the interval is 30000 ms in developer mode and 900000 ms
      // otherwise.
      Long configured = developerMode ? ApptimizeRuntime.getDeveloperFetchInterval(properties)
            : ApptimizeRuntime.getFetchInterval(properties);
      this.interval = configured != null ? configured : developerMode ? DEVELOPER_INTERVAL_MS : DEFAULT_INTERVAL_MS;
      this.fetchTask = taskRunner.getClock().createDelayedTask(new Runnable() {
         @Override
         public void run() {
            fetch();
         }
      });
   }

   static DataStore create(ApiClient apiClient, SessionManager sessionManager, Properties properties,
         Runnable eventListener, ConfigCache configCache, Handler mainHandler, ExperimentStore experimentStore,
         ReentrantTaskRunner taskRunner, boolean developerMode) {
      DataStore dataStore = new DataStore(apiClient, sessionManager, properties, eventListener, configCache, mainHandler,
            experimentStore, taskRunner, developerMode);
      // The first fetch is scheduled only here, after the listener is registered, so the
      // constructor alone starts nothing.
      experimentStore.setListener(dataStore);
      dataStore.fetchTask.schedule(0L);
      return dataStore;
   }

   /** The device's platform values changed: fetch again now. */
   void notifyChanged() {
      schedule(0L);
   }

   /** The dashboard asks for the metadata: fetch it now, whatever revision the session has. */
   void fetchNow() {
      synchronized (this) {
         // Clearing the revision makes the next request carry null instead of the current
         // revision.
         revision = null;
      }
      schedule(0L);
   }

   /**
    * After this, schedule ignores requests and fetch returns at once, so a run that has already
    * started does nothing.
    */
   synchronized void shutdown() {
      shutdown = true;
      fetchTask.cancel();
   }

   private synchronized void schedule(long delay) {
      if (!shutdown) {
         fetchTask.schedule(delay);
      }
   }

   /** Fetches the metadata once, then schedules the next fetch. */
   void fetch() {
      String current;
      synchronized (this) {
         if (shutdown) {
            return;
         }
         // The revision is copied under the lock and the request is made outside it, so a slow
         // request does not block fetchNow or shutdown.
         current = revision;
      }
      // The finally block reschedules even after the early returns below, so a missing URL or a
      // disabled cache keeps polling at the interval instead of stopping.
      try {
         if (url == null) {
            Logger.verbose(TAG, "no metadata URL");
            return;
         }
         // A null cache means there is no kill-switch check; a cache that reports itself disabled
         // skips the request.
         if (configCache != null && !configCache.isEnabled()) {
            return;
         }
         apiClient.fetchJson(url, current, new ResponseHandler<JSONObject>() {
            @Override
            public void onOffline() {
               Logger.verbose(TAG, "offline");
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onSuccess(JSONObject response, HttpURLConnection connection) {
               // The ETag header becomes the revision that is stored and sent with the next
               // request.
               apply(response, connection.getHeaderField("ETag"));
            }

            @Override
            public void onError() {
               Logger.debug(TAG, "fetch failed: " + url);
            }
         });
      } finally {
         schedule(interval);
      }
   }

   private void apply(JSONObject response, String newRevision) {
      ExperimentConfig config = null;
      try {
         config = ExperimentConfig.fromJson(response, taskRunner);
      } catch (Exception e) { // fromJson throws what its checks throw
         Logger.warn(TAG, e.toString());
      }
      // An unparsed response is reported together with its raw JSON and leaves the revision
      // unchanged, so the next fetch sends the old one again.
      if (config == null) {
         taskRunner.getStore().report(ErrorCode.INVALID_JSON, response);
         return;
      }
      if (configCache != null) {
         configCache.applyServerLists(response);
      }
      // The revision is stored before enrollUser runs, so a fetch that starts in the meantime
      // already asks with the new one.
      synchronized (this) {
         revision = newRevision;
      }
      sessionManager.enrollUser(config, url, newRevision);
      if (eventListener != null) {
         // Without a handler, the listener runs on the thread that applied the response.
         if (mainHandler != null) {
            mainHandler.post(eventListener);
         } else {
            eventListener.run();
         }
      }
   }
}
