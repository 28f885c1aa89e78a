/*
 * Writes two values into a JSON array in a fixed order: the layout mode first, then the
 * clip-children flag.
 */
package com.apptimize;

import android.annotation.TargetApi;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * How a view group lays out and draws its children (API 18 and later): its layout mode and whether it clips them.
 */
final class ViewGroupInfo {

   private ViewGroupInfo() {
   }

   /**
    * TargetApi only silences lint; callers must check that the device is at API 18 or later before
    * calling.
    */
   @TargetApi(18)
   static JSONArray describe(ViewGroup group) {
      JSONArray info = new JSONArray();
      info.put(group.getLayoutMode());
      info.put(group.getClipChildren());
      return info;
   }
}
