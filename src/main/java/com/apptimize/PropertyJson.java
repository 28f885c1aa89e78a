/*
 * Builds a JSON object of a tracked node's properties, taking the list of properties from the
 * node's matcher.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node's properties as JSON, by property name: the overridden value where the node holds one, else the view's.
 */
class PropertyJson extends JSONObject {

   PropertyJson(ViewTracker node, View view) {
      for (Property<?, ?, ?> property : node.viewMatcher.propertiesFor(view)) {
         try {
            // containsKey tells an override of null apart from no override, so a stored null is
            // kept rather than read from the view.
            Object value = node.propertyValues.containsKey(property)
                  ? node.propertyValues.get(property) : property.read(view);
            // JSONObject.NULL keeps the key present, since org.json drops a key put with null.
            put(property.getName(), value == null ? NULL : value);
         } catch (JSONException e) {
            // A property that fails is logged and left out; the others are still written.
            Logger.warn(ViewTracker.TAG, property.getName(), e);
         } catch (UnsupportedApiException e) {
            Logger.warn(ViewTracker.TAG, property.getName(), e);
         }
      }
   }
}
