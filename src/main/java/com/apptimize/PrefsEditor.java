/*
 * A single change applied to the editor during a locked PreferenceStore write.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * One edit step of a PreferenceStore write.
 */
interface PrefsEditor {
   void apply(SharedPreferences current, SharedPreferences.Editor editor);
}
