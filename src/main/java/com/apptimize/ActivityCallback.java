/*
 * Receives an activity once it is ready; ActivityTracker hands each ready activity to one.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Told of an activity that is ready to be looked at.
 */
interface ActivityCallback {

   void onActivity(Activity activity);
}
