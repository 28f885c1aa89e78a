/*
 * Filters a fixed property list by each property's view class, then reads or looks up the
 * properties that fit. The default list holds only the two gravity properties, so only views of
 * their classes have any.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows which properties the visual editor handles for each kind of view, and finds them by name.
 */
class ViewMatcher {
   private static final String TAG = ViewMatcher.class.getSimpleName();

   /**
    * Kept as given, not copied; its order sets the order of the JSON entries and decides which of
    * two same-named properties findProperty returns.
    */
   private final List<Property<?, ?, ?>> properties;

   ViewMatcher() {
      this(Arrays.<Property<?, ?, ?>>asList(GravityProperty.HORIZONTAL, GravityProperty.VERTICAL));
   }

   ViewMatcher(List<Property<?, ?, ?>> properties) {
      this.properties = properties;
   }

   /** The properties that apply to the given view. */
   List<Property<?, ?, ?>> propertiesFor(View view) {
      List<Property<?, ?, ?>> result = new ArrayList<Property<?, ?, ?>>();
      for (Property<?, ?, ?> property : properties) {
         // isInstance is false for null, so a null view has no properties.
         if (property.getViewClass().isInstance(view)) {
            result.add(property);
         }
      }
      return result;
   }

   /**
    * One JSON entry per property of the view, with its name and current value (under the keys ViewTracker reads).
    */
   JSONArray getProperties(View view) throws JSONException {
      JSONArray result = new JSONArray();
      for (Property<?, ?, ?> property : propertiesFor(view)) {
         Object value;
         try {
            // A property that needs a newer API throws UnsupportedApiException and is left out
            // with a warning; the remaining properties still appear.
            value = property.read(view);
         } catch (UnsupportedApiException e) {
            Logger.warn(TAG, property.getName(), e);
            continue;
         }
         JSONObject entry = new JSONObject();
         // The name and the value go under two keys from ViewTracker's string table, which both
         // sides must share.
         entry.put(ViewTracker.STRINGS[22], property.getName());
         // A null value becomes JSONObject.NULL so that the value key is always present.
         entry.put(ViewTracker.STRINGS[21], value == null ? JSONObject.NULL : value);
         result.put(entry);
      }
      return result;
   }

   /** The property of the view with the given name, or null. */
   Property findProperty(View view, String name) {
      for (Property<?, ?, ?> property : propertiesFor(view)) {
         // The first fitting property with an equal name wins; a property whose view class the
         // view does not fit is never returned.
         if (property.getName().equals(name)) {
            return property;
         }
      }
      return null;
   }
}
