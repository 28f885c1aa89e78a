/*
 * Every node made here shares this factory's single UiExecutor and ViewMatcher, and value
 * forwarders are created with the same core.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the nodes of a tracked view tree and the helpers they share.
 */
class ViewFactory {
   private final Core core;
   private final UiExecutor uiExecutor = new UiExecutor();
   private final ViewMatcher viewMatcher = new ViewMatcher();

   ViewFactory(Core core) {
      this.core = core;
   }

   ViewMatcher getViewMatcher() {
      return viewMatcher;
   }

   UiExecutor getUiExecutor() {
      return uiExecutor;
   }

   ValueForwarder createValueForwarder() {
      return new ValueForwarder(core);
   }

   /** Views with an id are tracked, and groups, through which tracked views are reached. */
   boolean isTrackable(View view) {
      // Null is never tracked; a plain view needs an id, while any group counts even without one.
      return view != null && (view.getId() != View.NO_ID || view instanceof ViewGroup);
   }

   /** A node for the view, with its own subtree built. */
   ViewNode createNode(View view, ViewParent parent, Integer index) {
      ViewTracker node = new ViewTracker(view, parent, index, this);
      // The node is built at once, on the calling thread, before it is returned.
      node.update();
      return node;
   }
}
