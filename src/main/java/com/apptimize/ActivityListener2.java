package com.apptimize;

import android.app.Activity;

public interface ActivityListener2 {

    void onActivityAttached(Activity activity);

    void onActivityResumed();
}
