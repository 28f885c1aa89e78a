/*
 * Reads one string preference from its PreferenceStore's preferences, falling back to defValue,
 * and publishes it into a shared AtomicReference so another thread can take the result after run
 * finishes.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class PreferenceReader implements Runnable {

    final AtomicReference value;
    final Context appContext;
    final String key;
    final String defValue;
    final PreferenceStore owner;

    PreferenceReader(PreferenceStore store, AtomicReference value, Context appContext, String key, String defValue) {
        owner = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        value.set(owner.getPreferences(appContext).getString(key, defValue));
    }
}
