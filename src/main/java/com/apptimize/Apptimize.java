/*
 * Every public call follows one pattern: take the lock, read or update the static state, then call
 * the ApptimizeRuntime, or fall back when runtime is null. The fallback differs by call: tests run
 * baseline, variables give their default, events are dropped, and listeners and attributes wait in
 * the pending fields. setup builds the shared helpers once and then runs SdkInitializer outside
 * the lock. shutdownIfPaused sets runtime back to null, after which setup can run again.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The SDK's static public façade. Each public call hands on to the runnable that does the work
 * ({@link SdkInitializer}, {@link ConfigurationUpdater}, {@link DynamicVarUpdater}, {@link TestInfoProvider},
 * {@link SdkVersionSupplier}) or to the {@link ApptimizeRuntime} that setup built. The static fields hold the state
 * that the runnables read and write.
 */
public final class Apptimize {

   /** Held by every call that reads or writes the state below. */
   static final Object lock = new Object();

   static final String logTag = Apptimize.class.getSimpleName();

   /** Obfuscation leftover that only steers branches; nothing sets it. */
   static int controlFlag;

   /** The SDK context: status reporter, clock and serial executor. */
   static ReentrantTaskRunner sdkContext;
   /** The kill switch and log interception, built at setup. */
   static ConfigCache logMonitor;
   /**
    * Created once, bound to the main looper, on the first setup that gets past validation.
    */
   static Handler mainHandler;
   static Controller controller = new Controller();

   static NetworkMonitor networkMonitor;
   static Object networkOptions;
   static Registrar queueRegistrar = new Registrar();
   static DataStore dataStore;
   static Runnable eventListener;
   static ApptimizeRuntime runtime;
   static Object pendingDelegate;
   static ExperienceManager experienceManager;
   static Object hookConfig;
   static EventImporter eventImporter;
   static SessionTracker sessionTracker;

   /** Listeners and attributes set before setup; handed to the session when it is built. */
   static OnExperimentRunListener pendingRunListener;
   static List<OnExperimentsProcessedListener> pendingProcessedListeners = new ArrayList<OnExperimentsProcessedListener>();
   static Map<String, Object> pendingAttributes = new HashMap<String, Object>();
   static Map<String, Object> pendingPrivateAttributes = new HashMap<String, Object>();

   /** The declared dynamic variables, with the value they were declared with. */
   static Map<ApptimizeVar, Object> dynamicVars = new HashMap<ApptimizeVar, Object>();

   /** The configurable properties the next setup starts with. */
   static Properties configurableProperties = new Properties();

   private Apptimize() {
   }

   /** Told when a test's variant is run. */
   public interface OnExperimentRunListener {
      void onExperimentRun(String experimentName, String variantName, boolean firstRun);
   }

   /** Told when the experiments have been processed. */
   public interface OnExperimentsProcessedListener {
      void onExperimentsProcessed();
   }

   /** The queue on which configuration changes are applied, one after the other. */
   static final class Controller {
      /**
       * Each queued command runs while holding lock, so configuration changes never interleave
       * with the façade calls that also take it.
       */
      private final TaskQueue queue = new TaskQueue(new Executor() {
         @Override
         public void execute(Runnable command) {
            synchronized (lock) {
               command.run();
            }
         }
      });

      TaskQueue getQueue() {
         return queue;
      }
   }

   // ---------------------------------------------------------------- start

   public static void setup(Context context, String appKey) {
      setup(context, appKey, new ApptimizeOptions());
   }

   public static void setup(Context context, String appKey, ApptimizeOptions options) {
      Properties properties;
      synchronized (lock) {
         // An existing runtime ends the call. After shutdownIfPaused sets runtime to null, this
         // check lets setup run again.
         if (runtime != null) {
            Logger.warn(logTag, "setup: already set up");
            return;
         }
         // Works on a copy, so validateAndTrim never changes configurableProperties, and later
         // updates do not alter the values this setup uses.
         properties = new Properties();
         properties.putAll(configurableProperties);
         try {
            ApptimizeRuntime.validateAndTrim(properties);
         } catch (ConfigurationException exception) {
            // Invalid properties stop setup before any helper is built; the error goes to
            // Android's log.
            Log.e(logTag, exception.getMessage(), exception);
            return;
         }
         // Each helper is built only while its field is still null, so a repeated setup after a
         // failure or a shutdown reuses them.
         if (sdkContext == null) {
            sdkContext = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
         }
         if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
         }
         if (logMonitor == null) {
            logMonitor = new ConfigCache(context, sdkContext, options.isMultiprocessModeEnabled(), isMainProcess(context));
         }
         // The hub is hosted only by the main process of a multiprocess app; other processes skip
         // it.
         if (options.isMultiprocessModeEnabled() && isMainProcess(context)) {
            sdkContext.getExecutor().hostHub(context, sdkContext.getClock());
         }
      }
      // Runs after the lock is released, with the copied and validated properties.
      new SdkInitializer(appKey, context, properties, options, AppEnvironment.createSdkSettings(context)).run();
   }

   /** Applies the configurable properties to the SDK (and to the next setup). */
   public static void updateConfiguration(Context context, Properties properties) {
      new ConfigurationUpdater(properties, context).run();
   }

   // ---------------------------------------------------------------- code-block tests

   /** Runs the test's enrolled variant method, or {@code baseline()}; a runtime exception the variant throws is rethrown. */
   public static void runTest(String testName, ApptimizeTest test) {
      ApptimizeRuntime current;
      // Only the read of runtime is locked. The test itself runs unlocked, so the app's variant
      // code never blocks other façade calls.
      synchronized (lock) {
         current = runtime;
      }
      // Before setup the baseline always runs and no variant is chosen.
      if (current == null) {
         test.baseline();
         return;
      }
      RuntimeException exception = current.runCodeBlockForName(testName, test);
      if (exception != null) {
         throw exception;
      }
   }

   // ---------------------------------------------------------------- dynamic variables

   /** Declares a dynamic variable with the value it starts with. */
   static void declareVariable(ApptimizeVar<?> variable, Object value) {
      new DynamicVarUpdater(variable, value).run();
   }

   /** The variable's value in the enrolled variant, or its default. */
   public static <T> T getVariableValue(ApptimizeVar<T> variable) {
      ApptimizeRuntime current;
      synchronized (lock) {
         current = runtime;
      }
      // Before setup the declared default comes from VariableUtils, with no runtime lookup.
      if (current == null) {
         return VariableUtils.getDefaultValue(variable);
      }
      return current.getVariableValue(variable);
   }

   // ---------------------------------------------------------------- events and metrics

   public static void track(String eventName) {
      // Before setup the event is dropped, not queued; the same holds for the other track calls.
      synchronized (lock) {
         if (runtime != null) {
            runtime.trackEvent(eventName);
         }
      }
   }

   public static void track(String eventName, double value) {
      synchronized (lock) {
         if (runtime != null) {
            runtime.trackEventWithValue(eventName, value);
         }
      }
   }

   public static void trackMetric(String metricName, double value) {
      synchronized (lock) {
         if (runtime != null) {
            runtime.trackMetric(metricName, value);
         }
      }
   }

   // ---------------------------------------------------------------- user attributes, user id, test info, listeners

   public static void setUserAttribute(String name, Object value) {
      synchronized (lock) {
         if (runtime != null) {
            runtime.setAttribute(name, value);
         } else {
            // Before setup the value waits in pendingAttributes. A null value, as
            // clearUserAttribute passes, is stored as a null entry, and the map is recreated if
            // the field has been set to null.
            if (pendingAttributes == null) {
               pendingAttributes = new HashMap<String, Object>();
            }
            pendingAttributes.put(name, value);
         }
      }
   }

   public static void clearUserAttribute(String name) {
      setUserAttribute(name, null);
   }

   public static void clearAllUserAttributes() {
      synchronized (lock) {
         // Only the PUBLIC scope is asked to be cleared; pendingPrivateAttributes is left as it
         // is.
         if (runtime != null) {
            runtime.clearScopedAttributes(AttributeScope.PUBLIC);
         } else if (pendingAttributes != null) {
            pendingAttributes.clear();
         }
      }
   }

   public static String getUserId() {
      synchronized (lock) {
         return runtime == null ? null : runtime.getUserId();
      }
   }

   public static Map<String, ApptimizeTestInfo> getTestInfo() {
      ApptimizeOptions options;
      synchronized (lock) {
         // Before setup the provider is given null options.
         options = runtime == null ? null : runtime.getOptions();
      }
      return new TestInfoProvider(options).getTestInfo();
   }

   public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
      synchronized (lock) {
         if (runtime != null) {
            runtime.setOnExperimentRunListener(listener);
         } else {
            // Only one pending listener is kept, so a second call before setup replaces the first.
            pendingRunListener = listener;
         }
      }
   }

   public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
      synchronized (lock) {
         if (runtime != null) {
            runtime.addOnExperimentsProcessedListener(listener);
         } else {
            // The list accepts the same listener twice, and remove drops one occurrence at a time.
            pendingProcessedListeners.add(listener);
         }
      }
   }

   public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
      synchronized (lock) {
         if (runtime != null) {
            runtime.removeOnExperimentsProcessedListener(listener);
         } else {
            pendingProcessedListeners.remove(listener);
         }
      }
   }

   public static String getSdkVersion() {
      return new SdkVersionSupplier().getSdkVersion();
   }

   // ---------------------------------------------------------------- internal

   /** True unless the app's process name is known and this process has another. */
   private static boolean isMainProcess(Context context) {
      // Application.getProcessName exists only from API 28. Below that the current name is null
      // and the method returns true.
      String current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
      return current == null || current.equals(context.getApplicationInfo().processName);
   }

   /** True when the SDK runs on a test host rather than a device. */
   static boolean isTestEnvironment() {
      return "robolectric".equals(Build.FINGERPRINT);
   }

   /** Stops the SDK once the kill switch is paused: the session, the dashboard link and the event importer. */
   static void shutdownIfPaused() {
      synchronized (lock) {
         // Nothing happens unless the kill switch exists and reports paused.
         if (logMonitor == null || !logMonitor.isPaused()) {
            return;
         }
         if (runtime != null) {
            Logger.warn(logTag, "paused: stopping");
            // The session manager stops first, then the sync manager when there is one. Clearing
            // runtime afterwards sends later façade calls to their fallbacks.
            runtime.getSessionManager().shutdownManager();
            if (runtime.getServerSyncManager() != null) {
               runtime.getServerSyncManager().shutdown();
            }
            runtime = null;
         }
         // The importer and the data store are stopped even when no runtime was built, and neither
         // field is cleared.
         if (eventImporter != null) {
            eventImporter.stop();
         }
         if (dataStore != null) {
            dataStore.shutdown();
         }
      }
   }

   /** Checks that the options asked with are those the SDK was set up with; tells of a mismatch. */
   static void checkOptions(ApptimizeOptions options, SyncReason reason) {
      // Options are compared by reference, so an equal but different ApptimizeOptions object still
      // logs the warning. With no runtime, or with null options, nothing is checked.
      if (runtime != null && options != null && options != runtime.getOptions()) {
         Logger.warn(logTag, reason + ": options differ from setup's");
      }
   }
}
