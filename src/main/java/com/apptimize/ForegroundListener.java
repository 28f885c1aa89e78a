/*
 * Receives foreground changes: onForeground gets the activity involved, and onBackground gets
 * none.
 */
package com.apptimize;

import android.app.Activity;

public interface ForegroundListener {

    void onForeground(Activity activity);

    void onBackground();
}
