/*
 * Writes a node's stored override for one property back onto the view.
 */
package com.apptimize;

import android.view.View;

/**
 * Puts an overridden property's value back on its view after the app's own setter changed it.
 */
class PropertyTask implements Runnable {
   final ViewTracker node;
   final Property property;
   final View view;

   PropertyTask(ViewTracker node, Property property, View view) {
      this.node = node;
      this.property = property;
      this.view = view;
   }

   @Override
   public void run() {
      if (!node.propertyValues.containsKey(property)) {
         // Nothing is done when the node holds no override for this property.
         return;
      }
      boolean wasUpdating = node.updating;
      // The node is marked updating while the write runs. The prior value is restored in finally
      // rather than cleared, so a nested run keeps the outer run's flag.
      node.updating = true;
      try {
         property.write(view, node.propertyValues.get(property));
      } catch (UnsupportedApiException e) {
         Logger.error(ViewTracker.TAG, property.getName(), e);
      } finally {
         node.updating = wasUpdating;
      }
   }
}
