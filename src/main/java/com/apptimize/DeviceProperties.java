/*
 * Serves targeting lookups from a map of OS, device, app, SDK, locale and screen values, built on
 * the first lookup and reused after that. hasKey and getValue both go through the synchronized
 * getAttributes, so the map is built once even when threads race, and it is read-only afterwards.
 * The values stay as first read for the life of the object.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's properties that targeting rules read: system, device, app and locale. Worked out once, on first use.
 */
final class DeviceProperties implements AttributeLookup {
   static final String OS_NAME = "operatingSystem";
   static final String OS_VERSION = "systemVersion";
   static final String API_LEVEL = "apiLevel";
   static final String MANUFACTURER = "manufacturer";
   static final String MODEL = "deviceModel";
   static final String APP_VERSION = "appVersion";
   static final String PACKAGE = "appPackage";
   static final String SDK_VERSION = "sdkVersion";
   static final String LANGUAGE = "language";
   static final String COUNTRY = "country";
   static final String SCREEN_DENSITY = "screenDensity";
   static final String SCREEN_WIDTH = "screenWidth";
   static final String SCREEN_HEIGHT = "screenHeight";

   private final Context context;
   private Map<String, Object> attributes;

   private DeviceProperties(Context context) {
      // Only the application context is kept, so an activity passed in is not held for the
      // object's life.
      this.context = context.getApplicationContext();
   }

   static AttributeLookup create(Context context, ReentrantTaskRunner taskRunner) {
      return new DeviceProperties(context);
   }

   @Override
   public boolean hasKey(String key) {
      return getAttributes().containsKey(key);
   }

   @Override
   public Object getValue(String key) {
      return getAttributes().get(key);
   }

   @Override
   public synchronized Map<String, Object> getAttributes() {
      if (attributes == null) {
         Map<String, Object> values = new HashMap<String, Object>();
         values.put(OS_NAME, "Android");
         values.put(OS_VERSION, Build.VERSION.RELEASE);
         // The API level is stored as an Integer, while the OS version above is the release
         // string.
         values.put(API_LEVEL, Build.VERSION.SDK_INT);
         values.put(MANUFACTURER, Build.MANUFACTURER);
         values.put(MODEL, Build.MODEL);
         values.put(PACKAGE, context.getPackageName());
         values.put(APP_VERSION, AppEnvironment.getVersionName(context));
         values.put(SDK_VERSION, SdkDefaults.sdkVersion);
         // The locale is read once here, so a later locale change is not reflected in these
         // values.
         Locale locale = Locale.getDefault();
         values.put(LANGUAGE, locale.getLanguage());
         values.put(COUNTRY, locale.getCountry());
         DisplayMetrics metrics = context.getResources().getDisplayMetrics();
         // When the metrics are null, the three screen keys are absent: hasKey returns false for
         // them and getValue returns null.
         if (metrics != null) {
            // The float density is widened to a Double; for example, 2.625f becomes 2.625.
            values.put(SCREEN_DENSITY, (double) metrics.density);
            values.put(SCREEN_WIDTH, metrics.widthPixels);
            values.put(SCREEN_HEIGHT, metrics.heightPixels);
         }
         // The map is wrapped unmodifiable, so callers of getAttributes cannot change the cached
         // values.
         attributes = Collections.unmodifiableMap(values);
      }
      return attributes;
   }
}
