/*
 * Starts the SDK inside Robolectric the way a host app would, and clears the Apptimize static
 * fields between tests. hostApp registers the activity with the shadow package manager. start
 * creates a fresh task runner and an unpaused ConfigCache, then calls Apptimize.setup. setup
 * resets everything except the socket URL before calling start. start keeps whatever static state
 * was set beforehand, so tests can queue attributes or listeners ahead of setup.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/** Starts the SDK for a test as a host app does, and clears the façade's static state between tests. */
final class TestSdk {
   /**
    * The key passed to Apptimize.setup; tests check it comes back in the SDK_INITIALIZED event.
    */
   static final String APP_KEY = "test-app-key";

   private TestSdk() {
   }

   /** Declares the host's activity, as a host app's manifest does (AppEnvironment reads the declared activities). */
   static Application hostApp(Class<? extends Activity> activity) {
      Application app = RuntimeEnvironment.getApplication();
      ActivityInfo info = new ActivityInfo();
      info.name = activity.getName();
      info.packageName = app.getPackageName();
      info.processName = app.getApplicationInfo().processName;
      info.applicationInfo = app.getApplicationInfo();
      Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
      return app;
   }

   /**
    * Sets the SDK up. With the hidden file names and preference keys reading "", ConfigCache takes the files folder
    * for its flag files and finds this device on its own disabled list, so it starts paused and setup stops the SDK
    * at once; the tests lift that pause through ConfigCache's own setter before setup.
    */
   static Application setup(Class<? extends Activity> activity, ApptimizeOptions options) {
      // Saved before reset, because reset nulls the socket URL, and restored right after.
      String socketUrl = SdkDefaults.socketUrl;
      reset();
      SdkDefaults.socketUrl = socketUrl;
      return start(activity, options);
   }

   /** Sets the SDK up on the façade's static state as it stands (what was set before setup stays). */
   static Application start(Class<? extends Activity> activity, ApptimizeOptions options) {
      Application app = hostApp(activity);
      // A new runner for every start, so no task or registry state carries over between tests.
      Apptimize.sdkContext = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
      Apptimize.logMonitor = new ConfigCache(app, Apptimize.sdkContext, false, true);
      Apptimize.logMonitor.setPaused(false);
      Apptimize.setup(app, APP_KEY, options);
      return app;
   }

   static void reset() {
      // The fields are cleared under Apptimize.lock. The pending collections are replaced with new
      // empty ones rather than null, since code running before setup adds to them.
      synchronized (Apptimize.lock) {
         Apptimize.sdkContext = null;
         Apptimize.logMonitor = null;
         Apptimize.mainHandler = null;
         Apptimize.networkMonitor = null;
         Apptimize.dataStore = null;
         Apptimize.runtime = null;
         Apptimize.experienceManager = null;
         Apptimize.eventImporter = null;
         Apptimize.sessionTracker = null;
         Apptimize.pendingRunListener = null;
         Apptimize.pendingProcessedListeners = new ArrayList<Apptimize.OnExperimentsProcessedListener>();
         Apptimize.pendingAttributes = new HashMap<String, Object>();
         Apptimize.pendingPrivateAttributes = new HashMap<String, Object>();
         Apptimize.dynamicVars = new HashMap<ApptimizeVar, Object>();
         Apptimize.configurableProperties = new Properties();
         SdkDefaults.socketUrl = null;
      }
   }
}
