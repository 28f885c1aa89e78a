/*
 * Work bound to one activity, which ActivityTracker.runFor runs later on the main thread.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work to run for one given activity.
 */
interface ActivityRunnable {

   void run(Activity activity);
}
