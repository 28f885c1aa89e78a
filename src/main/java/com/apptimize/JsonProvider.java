/*
 * Declares a source of JSON items with lookup by name, size and export.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonProvider {

    void markSuccessful();
    void end();

    String lookup(String name);

    List<JSONObject> getItems();

    int size();

    JSONObject toJson();
}
