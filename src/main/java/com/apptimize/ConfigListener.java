/*
 * Receives configuration changes: inserts arrive as parsed BuildConfig lists, deletes as raw JSON,
 * along with errors and tracked events.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ConfigListener extends JsonProvider {
    void insert(List<BuildConfig> configs);

    void delete(List<JSONObject> configs);

    void onError(String message);

    void trackEvent(String event, String message);
}
