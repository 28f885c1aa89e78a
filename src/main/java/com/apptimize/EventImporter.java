/*
 * Turns in-app broadcasts into keyed events. start() registers a receiver for the action built
 * from the package name, and stop() removes it. A received broadcast is checked against the kill
 * switch and then passed to importEvent(). That method takes the name extra as the event name and
 * every other extra as an attribute, and hands them to the runtime. start and stop are
 * synchronized on the importer, and after stop a new start registers again.
 */
package com.apptimize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Imports the events of other analytics tools: once started (the import option is on), an event broadcast inside
 * the app under {@link #getAction(Context)}, with its name and extras, is tracked as a keyed event unless the kill
 * switch has paused the SDK.
 */
final class EventImporter {
   private static final String TAG = EventImporter.class.getSimpleName();

   static final String ACTION_SUFFIX = ".IMPORT_EVENT";
   static final String EXTRA_NAME = "name";

   private final Context context;
   private final ApptimizeRuntime runtime;
   private BroadcastReceiver receiver;

   private EventImporter(Context context, ApptimizeRuntime runtime) {
      // Keeps the application context, so the registration lives with the app rather than with the
      // context passed in.
      this.context = context.getApplicationContext();
      this.runtime = runtime;
   }

   static EventImporter create(Context context, ApptimizeRuntime runtime) {
      return new EventImporter(context, runtime);
   }

   /** The broadcast action the importer listens to. */
   static String getAction(Context context) {
      // For package a.b the action is a.b.IMPORT_EVENT, so each app listens only under its own
      // name.
      return context.getPackageName() + ACTION_SUFFIX;
   }

   synchronized void start(final ConfigCache killSwitch) {
      // A second start while registered does nothing, and its kill switch is ignored.
      if (receiver != null) {
         return;
      }
      receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context ignored, Intent intent) {
            // The switch is read at each broadcast, not at start, so pausing takes effect for
            // later events; a null switch never blocks.
            if (killSwitch != null && !killSwitch.isEnabled()) {
               return;
            }
            importEvent(intent);
         }
      };
      IntentFilter filter = new IntentFilter(getAction(context));
      // Android 13 and later take an export flag; RECEIVER_NOT_EXPORTED limits the receiver to
      // broadcasts from this app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         context.registerReceiver(receiver, filter);
      }
   }

   synchronized void stop() {
      if (receiver != null) {
         context.unregisterReceiver(receiver);
         receiver = null;
      }
   }

   void importEvent(Intent intent) {
      String name = intent.getStringExtra(EXTRA_NAME);
      // A broadcast without a name extra is logged and dropped.
      if (name == null) {
         Logger.debug(TAG, "event without a name");
         return;
      }
      Map<String, Object> attributes = new HashMap<String, Object>();
      Bundle extras = intent.getExtras();
      if (extras != null) {
         for (String key : extras.keySet()) {
            // The name extra is left out of the attributes; for example, name purchase with price
            // 3 gives event purchase with attributes {price: 3}.
            if (!EXTRA_NAME.equals(key)) {
               attributes.put(key, extras.get(key));
            }
         }
      }
      runtime.recordEvent(name, EventProperties.KEYED, attributes);
   }
}
