/*
 * Represents one step of a view-tree selector path as four nullable parts and turns it into JSON.
 * toJson always writes a four-slot array [kind, className, tag, index], with JSON null for any
 * missing part, and encodePath wraps a whole path as an array of those arrays in list order.
 * Equality, hashing and toString all use the same four parts, so two selectors built from the same
 * kind, class, tag and index are interchangeable as map or set keys.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;

/**
 * One element of a selector path in the view tree: the kind of element, the class of the view (or fragment or
 * activity) it stands for, an optional tag and its position among its siblings.
 */
final class ViewSelector {
   private final String kind;
   private final String className;
   private final String tag;
   private final Integer index;

   ViewSelector(String kind, Class<?> type, String tag, Integer index) {
      this.kind = kind;
      // Only the class's name is kept, so selectors made from the same Class compare equal, and
      // the JSON carries a plain string.
      this.className = type == null ? null : type.getName();
      this.tag = tag;
      this.index = index;
   }

   JSONArray toJson() {
      JSONArray json = new JSONArray();
      json.put(kind == null ? org.json.JSONObject.NULL : kind);
      json.put(className == null ? org.json.JSONObject.NULL : className);
      json.put(tag == null ? org.json.JSONObject.NULL : tag);
      json.put(index == null ? org.json.JSONObject.NULL : index);
      return json;
   }

   static JSONArray encodePath(List<ViewSelector> path) {
      JSONArray json = new JSONArray();
      for (ViewSelector selector : path) {
         json.put(selector.toJson());
      }
      return json;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ViewSelector)) {
         return false;
      }
      ViewSelector other = (ViewSelector) o;
      return same(kind, other.kind) && same(className, other.className) && same(tag, other.tag)
            && same(index, other.index);
   }

   @Override
   public int hashCode() {
      int h = kind == null ? 0 : kind.hashCode();
      h = 31 * h + (className == null ? 0 : className.hashCode());
      h = 31 * h + (tag == null ? 0 : tag.hashCode());
      return 31 * h + (index == null ? 0 : index.hashCode());
   }

   @Override
   public String toString() {
      return toJson().toString();
   }

   private static boolean same(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }
}
