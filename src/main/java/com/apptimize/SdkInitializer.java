/*
 * Builds the SDK's runtime objects and links them together while holding the global lock. It takes
 * the socket URL, HTTP settings and app key from built-in defaults, SdkDefaults and the
 * configurable properties, and then decides developer mode. Next it creates the stores backed by
 * the database, the event queue, the session manager and the data store, and publishes them
 * through static fields on Apptimize. Only developer mode builds a sync manager that uses a
 * socket, and connects it. A ConfigurationException ends setup early, and the exception is only
 * logged.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

final class SdkInitializer implements Runnable {
   final String inputAppKey;
   final Context context;
   final Properties configurableProperties;
   final ApptimizeOptions options;
   final SdkSettings pairingInfo;
   /**
    * Log and event text, filled in once by the static block and read by fixed index.
    */
   private static final String[] STRINGS;

   SdkInitializer(String inputAppKey, Context context, Properties configurableProperties, ApptimizeOptions options, SdkSettings pairingInfo) {
      this.inputAppKey = inputAppKey;
      this.context = context;
      this.configurableProperties = configurableProperties;
      this.options = options;
      this.pairingInfo = pairingInfo;
   }

   @Override
   public void run() {
      // Read once, so that every branch below tests the same value.
      int controlFlag = Apptimize.controlFlag;
      try {
         // Readers such as the version supplier take this same lock, so they never see a runtime
         // that is only partly wired.
         synchronized(Apptimize.lock) {
            Logger.info(Apptimize.logTag, STRINGS[9] + this.inputAppKey + STRINGS[0]);
            Trace trace = Tracing.begin();
            String cachedId = AppEnvironment.getCachedId(this.context, Apptimize.sdkContext);
            // The order of precedence, lowest first, is the built-in URL, then
            // SdkDefaults.socketUrl, then a URL resolved from the properties. When both overrides
            // are set, the URL from the properties is used.
            String socketUrl = STRINGS[4];
            if(SdkDefaults.socketUrl != null) {
               socketUrl = SdkDefaults.socketUrl;
            }

            String mappedUrl = ApptimizeRuntime.resolveSocketUrl(this.configurableProperties);
            if(mappedUrl != null) {
               socketUrl = mappedUrl;
            }

            // A null from the properties means the value is unset, and the SdkDefaults flag
            // decides instead.
            Boolean useHttpSettings = ApptimizeRuntime.getUseHttpCharset(this.configurableProperties);
            if(useHttpSettings == null) {
               useHttpSettings = SdkDefaults.useHttpSettings;
            }

            ResponseParser httpConfig;
            httpConfigSelection: {
               // When HTTP settings are wanted, the shared defaults are built on first use and
               // passed to the parser. Otherwise a parser with no settings is used.
               if(useHttpSettings) {
                  if(SdkDefaults.httpSettings == null) {
                     SdkDefaults.initHttpSettings();
                  }

                  httpConfig = new ResponseParser(SdkDefaults.httpSettings);
                  if(controlFlag == 0) {
                     break httpConfigSelection;
                  }
               }

               httpConfig = new ResponseParser();
            }

            // An app key from the properties overrides the one passed to the constructor.
            String appKey = ApptimizeRuntime.getConfiguredAppKey(this.configurableProperties);
            if(appKey == null) {
               appKey = this.inputAppKey;
            }

            // Both databases are lazy providers, so neither is opened until some component first
            // calls get.
            ObjectSource mainDatabase = Database.lazyProvider(this.context, DatabaseType.MAIN, ThreadPools.sharedExecutor);
            ObjectSource auxiliaryDatabase = Database.lazyProvider(this.context, DatabaseType.AUXILIARY, ThreadPools.sharedExecutor);
            Apptimize.networkMonitor = new NetworkMonitor(this.context, Apptimize.networkOptions, Apptimize.sdkContext);
            AppInfo userAgent = new AppInfo(AppEnvironment.getDeviceDescription(), AppEnvironment.getSdkVersion());
            ApiClient apiClient = new ApiClient(httpConfig, new SecureRandom(), userAgent, appKey, Apptimize.sdkContext, Apptimize.networkMonitor);
            // Either disable switch turns developer mode off. Otherwise it is on if a property
            // forces it, if the app is debuggable, or if verifyAndSync succeeds. Short-circuiting
            // means verifyAndSync, with its use of the API client, runs only when the earlier
            // checks are all false.
            boolean developerMode = !SdkDefaults.developerModeDisabled && !this.options.isDeveloperModeDisabled() && (ApptimizeRuntime.isDeveloperModeForced(this.configurableProperties) || AppEnvironment.isDebuggable(this.context, Apptimize.sdkContext) || AppEnvironment.verifyAndSync(this.context, appKey, this.pairingInfo, apiClient, Apptimize.sdkContext));

            // If a foreign activity is present, multiprocess mode only logs an info message;
            // without multiprocess mode, an error is logged and NOT_MAIN_PROCESS is reported. With
            // no foreign activity, an enabled multiprocess mode only logs a warning. Setup
            // continues in each case.
            processCheck: {
               if(AppEnvironment.hasForeignActivity(this.context)) {
                  if(this.options.isMultiprocessModeEnabled()) {
                     Logger.info(Apptimize.logTag, STRINGS[8]);
                     if(controlFlag == 0) {
                        break processCheck;
                     }
                  }

                  Logger.error(Apptimize.logTag, STRINGS[7]);
                  Apptimize.sdkContext.getStore().report(ErrorCode.NOT_MAIN_PROCESS);
                  if(controlFlag == 0) {
                     break processCheck;
                  }
               }

               if(this.options.isMultiprocessModeEnabled()) {
                  Logger.warn(Apptimize.logTag, STRINGS[10]);
               }
            }

            // These stores all share the one main database provider.
            MetricsRecorder metricsRecorder = new MetricsRecorder(mainDatabase, Apptimize.sdkContext);
            AttributeStore attributeStore = new AttributeStore(mainDatabase, Apptimize.sdkContext);
            DataProvider dataProvider = new DataProvider(mainDatabase, Apptimize.sdkContext);
            EventQueue eventQueue = new EventQueue(mainDatabase, attributeStore, dataProvider, Apptimize.queueRegistrar, Apptimize.sdkContext, EventStore.create(mainDatabase, Apptimize.sdkContext, ThreadPools.eventExecutor), new TaskQueue(ThreadPools.taskExecutor));
            // The queue starts here but is only marked ready near the end, after every component
            // that uses it exists.
            eventQueue.start();
            SnapshotTracker snapshotTracker = new SnapshotTracker(mainDatabase, Apptimize.sdkContext);
            StateStore stateStore = new StateStore(mainDatabase, Apptimize.sdkContext, false);
            IdentityProvider identityProvider = new IdentityProvider(mainDatabase, Apptimize.sdkContext);
            MainThreadQueue activityRegistry = new MainThreadQueue();
            ImageLoader imageLoader = new ImageLoader(this.context, activityRegistry, ThreadPools.sharedExecutor, Apptimize.networkMonitor, Apptimize.sdkContext);
            GroupStore groupStore = new GroupStore(mainDatabase, Apptimize.sdkContext, apiClient, activityRegistry, ThreadPools.sharedExecutor);
            Dispatcher dispatcher;
            // In a test environment a stub dispatcher is used; otherwise the image loader serves
            // as the dispatcher.
            if(Apptimize.isTestEnvironment()) {
               dispatcher = new StubDispatcher();
               if(controlFlag != 0) {
                  dispatcher = imageLoader;
               }
            } else {
               dispatcher = imageLoader;
            }

            ExperimentStore experimentStore = new ExperimentStore(Apptimize.sdkContext, ApptimizeRuntime.getConditionalSetting(this.configurableProperties));
            EventPersister eventPersister = new EventPersister(appKey, cachedId, apiClient, experimentStore, this.configurableProperties, Apptimize.sdkContext);
            SessionManager experimentManager = new SessionManager(stateStore, eventQueue, dataProvider, metricsRecorder, attributeStore, identityProvider, groupStore, snapshotTracker, Apptimize.pendingRunListener, Apptimize.pendingProcessedListeners, DeviceProperties.create(this.context, Apptimize.sdkContext), appKey, cachedId, Apptimize.pendingAttributes, Apptimize.pendingPrivateAttributes, mainDatabase, auxiliaryDatabase, dispatcher, eventPersister, this.context.getApplicationContext(), Apptimize.sdkContext, experimentStore, this.options.isExplicitEnablingRequired(), this.options.isThirdPartyEventExportingEnabled());
            // The pending attributes have just been handed to the session manager, so clearing the
            // static field leaves later code seeing null instead of the handed-over value.
            Apptimize.pendingAttributes = null;
            // The manager is attached before the data store and runtime are built around it.
            Apptimize.sdkContext.getStore().attach(experimentManager);
            Apptimize.dataStore = DataStore.create(apiClient, experimentManager, this.configurableProperties, Apptimize.eventListener, Apptimize.logMonitor, Apptimize.mainHandler, experimentStore, Apptimize.sdkContext, developerMode);
            ServerSyncManager serverSyncManager;
            // Only this branch builds a socket client and a sync manager, using a device name
            // taken from the options and the cached id.
            if(developerMode) {
               String deviceName = AppEnvironment.getDeviceName(this.options, cachedId);
               Logger.info(Apptimize.logTag, String.format(STRINGS[3], deviceName));
               Logger.debug(Apptimize.logTag, STRINGS[1] + socketUrl);
               Analytics.init(Apptimize.sdkContext, this.context);
               DefaultWebSocketFactory socketFactory = new DefaultWebSocketFactory(this);
               SocketClient socketClient = new SocketClient(socketUrl, socketFactory, Apptimize.sdkContext);
               serverSyncManager = new ServerSyncManager(appKey, cachedId, deviceName, socketClient, experimentManager, Apptimize.dataStore, Apptimize.sdkContext, Apptimize.networkMonitor.isOffline());
               // A foreign activity without multiprocess mode leaves the sync manager built but
               // marked as disabled, with a reason.
               if(AppEnvironment.hasForeignActivity(this.context) && !this.options.isMultiprocessModeEnabled()) {
                  serverSyncManager.setDisabledReason(STRINGS[6]);
               }

               if(controlFlag != 0) {
                  Logger.info(Apptimize.logTag, STRINGS[5]);
                  serverSyncManager = null;
               }
            } else {
               // Without a sync manager, the delegate setup, the listener registration and connect
               // below all skip it.
               Logger.info(Apptimize.logTag, STRINGS[5]);
               serverSyncManager = null;
            }

            // The runtime is published here, and from then on getSdkVersion returns its version
            // instead of null.
            Apptimize.runtime = new ApptimizeRuntime(experimentManager, serverSyncManager, Apptimize.sdkContext, this.context, appKey, mainDatabase, auxiliaryDatabase, this.options, this.configurableProperties);
            // A delegate registered before initialization is applied to both managers, and to the
            // sync manager only when it exists.
            if(Apptimize.pendingDelegate != null) {
               if(serverSyncManager != null) {
                  serverSyncManager.setDelegate(Apptimize.pendingDelegate);
               }

               experimentManager.setDelegate(Apptimize.pendingDelegate);
            }

            Apptimize.experienceManager = new ExperienceManager(this.context.getClassLoader(), Apptimize.hookConfig, serverSyncManager, Apptimize.sdkContext, experimentManager, activityRegistry, imageLoader, this.options.isExplicitEnablingRequired());
            // The experience manager receives application lifecycle callbacks through this
            // dispatcher, and the foreground tracker is built on the same dispatcher.
            LifecycleDispatcher lifecycleDispatcher = new LifecycleDispatcher((Application) this.context.getApplicationContext());
            lifecycleDispatcher.addCallbacks(Apptimize.experienceManager);
            ForegroundTracker foregroundTracker = new ForegroundTracker(lifecycleDispatcher, Apptimize.sdkContext, Apptimize.logMonitor);
            // The tracker is registered before connect is called.
            if(serverSyncManager != null) {
               serverSyncManager.registerListener(foregroundTracker);
               serverSyncManager.connect();
            }

            trace.onComplete();
            // If the log monitor reports that it is paused, shutdownIfPaused runs straight after
            // setup is traced.
            if(Apptimize.logMonitor.isPaused()) {
               Apptimize.shutdownIfPaused();
            }

            // The importer is always created but started only when importing third-party events is
            // enabled.
            Apptimize.eventImporter = EventImporter.create(this.context, Apptimize.runtime);
            if(this.options.isThirdPartyEventImportingEnabled()) {
               Apptimize.eventImporter.start(Apptimize.logMonitor);
            }

            // The queue is marked ready just before SDK_INITIALIZED is logged, once all components
            // exist.
            eventQueue.markReady();
            experimentManager.logEvent(EventType.SDK_INITIALIZED, STRINGS[2], appKey);
            Apptimize.sessionTracker = new SessionTracker(Apptimize.sdkContext, Apptimize.mainHandler);
         }
      } catch (ConfigurationException exception) {
         // Setup stops at the throw. Static fields assigned before it keep their values, and the
         // lock is released as the synchronized block exits.
         Log.e(Apptimize.logTag, STRINGS[11], exception);
      }
   }

   static {
      // Runs once when the class loads. For example, entry 4 holds the default socket URL.
      STRINGS = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String encoded) {
      // The key cycles every five characters. The character at index 7 uses key 96, because 7 % 5
      // is 2, and applying the same keys again restores the input.
      char[] chars = encoded.toCharArray();
      int index = 0;
      while(index < chars.length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 85;
            break;
         case 1:
            key = 9;
            break;
         case 2:
            key = 96;
            break;
         case 3:
            key = 69;
            break;
         default:
            key = 21;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }
}
