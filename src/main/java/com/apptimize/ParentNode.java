/*
 * Finds an activity's fragments and posts one task per fragment to the UI executor, which places
 * it under the given root.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;

import java.util.List;

/**
 * A tracked node under which an activity's fragments are placed: each fragment is added to the root with its
 * selector and this node's state.
 */
final class ParentNode {
   final ViewTracker owner;

   ParentNode(ViewTracker owner) {
      this.owner = owner;
   }

   @SuppressWarnings("deprecation")
   void addFragments(Activity activity, RootNode root, UiExecutor uiExecutor) {
      if (Build.VERSION.SDK_INT < 26) {
         // android.app.FragmentManager.getFragments exists only from API 26, so earlier devices
         // get no fragments placed.
         return;
      }
      List<Fragment> fragments = activity.getFragmentManager().getFragments();
      for (int i = 0; i < fragments.size(); i++) {
         // Each fragment goes with its index in the manager's list. Each becomes its own posted
         // task rather than being placed here.
         uiExecutor.post(new FragmentNodeTask(this, fragments.get(i), i, root));
      }
   }
}
