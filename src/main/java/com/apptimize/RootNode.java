/*
 * Built for one activity. The constructor derives the activity's selector from its class and wraps
 * the window's decor view in a node through the factory. When that node is a ViewTracker, it also
 * has a ParentNode add the activity's fragments. Fragments are kept in a LinkedHashMap in the
 * order first added; adding a selector again replaces its state but keeps its place.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The root component of an inspected activity: the top of its tracked view tree, with the activity's selector,
 * the state handed to the tree, the fragments placed in it and the target the activity's values go to.
 */
final class RootNode implements ViewParent {
   private final ExperienceManager manager;
   private final ViewSelector selector;
   private final Target target;
   final Map<ViewSelector, TreeState> fragments = new LinkedHashMap<ViewSelector, TreeState>();
   TreeState state;
   final ViewNode node;

   RootNode(ExperienceManager manager, Activity activity, Target target, ViewFactory factory, TreeState state) {
      this.manager = manager;
      this.selector = SelectorFactory.create(activity.getClass(), null, Integer.valueOf(0));
      this.target = target;
      // state is set before createNode receives this, so the factory can already read getState();
      // node itself is still null during that call.
      this.state = state;
      View decor = activity.getWindow().getDecorView();
      this.node = factory.createNode(decor, this, Integer.valueOf(0));
      if (node instanceof ViewTracker) {
         new ParentNode((ViewTracker) node).addFragments(activity, this, factory.getUiExecutor());
      }
   }

   @Override
   public TreeState getState() {
      return state;
   }

   @Override
   public List<ViewSelector> getSelectorPath() {
      // Builds a new RootComponentList on every call, from the manager and this root's selector.
      return new RootComponentList(manager, selector);
   }

   Target getTarget() {
      return target;
   }

   /** Places a fragment (by its selector) in this root, with the state of the node that holds it. */
   synchronized void add(ViewSelector fragmentSelector, TreeState fragmentState) {
      fragments.put(fragmentSelector, fragmentState);
   }

   /** The activity's view tree described as JSON. */
   JSONObject toJson() {
      return node.toJson();
   }
}
