/*
 * Registers an Application.ActivityLifecycleCallbacks adapter that forwards each activity
 * lifecycle event to an ActivityLifecycleListener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands the host application's activity lifecycle callbacks on to ActivityLifecycleListeners.
 */
final class LifecycleDispatcher {
   private final Application application;

   LifecycleDispatcher(Application application) {
      this.application = application;
   }

   /**
    * Each call registers a new adapter and keeps no reference to it. Calling twice with one
    * listener therefore delivers every event twice, and this class offers no way to remove an
    * adapter.
    */
   void addCallbacks(final ActivityLifecycleListener listener) {
      application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
         @Override
         public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            listener.onActivityCreated(activity);
         }

         @Override
         public void onActivityStarted(Activity activity) {
            listener.onActivityStarted(activity);
         }

         @Override
         public void onActivityResumed(Activity activity) {
            listener.onActivityResumed(activity);
         }

         @Override
         public void onActivityPaused(Activity activity) {
            listener.onActivityPaused(activity);
         }

         @Override
         public void onActivityStopped(Activity activity) {
            listener.onActivityStopped(activity);
         }

         @Override
         public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            listener.onActivitySaveInstanceState(activity);
         }

         @Override
         public void onActivityDestroyed(Activity activity) {
            listener.onActivityDestroyed(activity);
         }
      });
   }
}
