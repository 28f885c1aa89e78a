/*
 * One-method callback; onDismiss takes no arguments and returns nothing.
 */
package com.apptimize;

/**
 * Told when the SDK's experiment dialog over an activity is dismissed.
 */
interface ExperimentListener {

   void onDismiss();
}
