/*
 * Holds configuration properties and a context; running it posts a ConfigurationTask that wraps
 * this object onto the queue of the shared Apptimize controller.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class ConfigurationUpdater implements Runnable {
    final Context context;
    final Properties configurableProperties;

    ConfigurationUpdater(Properties pairs, Context context) {
        this.context = context;
        this.configurableProperties = pairs;
    }

    @Override
    public void run() {
        Apptimize.controller.getQueue().post(new ConfigurationTask(this));
    }
}
