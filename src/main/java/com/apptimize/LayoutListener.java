/*
 * Bridges one view's attach, detach and global-layout callbacks to its ViewTracker node. register
 * adds both listeners and unregister removes both. The ViewTreeObserver is fetched fresh on each
 * call rather than stored.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Follows one tracked view: fires the node's attach and detach behaviours and reloads its children after a layout.
 */
class LayoutListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
   final ViewTracker node;
   final View view;

   LayoutListener(ViewTracker node, View view) {
      this.node = node;
      this.view = view;
   }

   void register() {
      view.addOnAttachStateChangeListener(this);
      view.getViewTreeObserver().addOnGlobalLayoutListener(this);
   }

   void unregister() {
      view.removeOnAttachStateChangeListener(this);
      view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
   }

   @Override
   public void onViewAttachedToWindow(View v) {
      node.onAttach();
   }

   @Override
   public void onViewDetachedFromWindow(View v) {
      node.onDetach();
   }

   /**
    * Global layout fires on every layout pass of the view's tree, so reloadChildren can run many
    * times, not only when this view changes.
    */
   @Override
   public void onGlobalLayout() {
      node.reloadChildren();
   }
}
