/*
 * Interface for a revision's notification: its label, its expiration time, and the filters it does
 * and does not match against a snapshot, returned as JSON arrays.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A notification of a revision, sent to the dashboard with the filters that do and do not match the device. Those
 * without an expiration time are not sent.
 */
public interface NotificationItem extends ConfigElement, ConfigNode {

   Long getExpirationTime();

   String getLabel();

   JSONArray getMatchingFilters(ConfigSnapshot snapshot) throws JSONException;

   JSONArray getNonMatchingFilters(ConfigSnapshot snapshot) throws JSONException;
}
