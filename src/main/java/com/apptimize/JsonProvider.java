package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonProvider {

    void onResume();
    void onPause();

    String lookup(String name);

    List<JSONObject> getItems();

    int size();

    JSONObject toJson();

    /** Marks the read as complete (the reader's {@link #onResume()}). */
    default void start() {
        onResume();
    }

    /** Ends the read (the reader's {@link #onPause()}); called in a finally block. */
    default void stop() {
        onPause();
    }
}
