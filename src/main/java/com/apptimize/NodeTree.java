/*
 * Keeps the list of inspected root nodes under the instance lock and hands refresh work for a node
 * to the UI executor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The root nodes of the inspected activities; refreshes them on the main thread.
 */
final class NodeTree {
   private final UiExecutor uiExecutor;
   private final List<ViewNode> nodes = new ArrayList<ViewNode>();

   NodeTree(UiExecutor uiExecutor) {
      this.uiExecutor = uiExecutor;
   }

   synchronized void add(ViewNode node) {
      // Duplicates, judged by equals, are ignored, so adding the same node twice keeps one entry.
      if (!nodes.contains(node)) {
         nodes.add(node);
      }
   }

   synchronized void remove(ViewNode node) {
      nodes.remove(node);
   }

   synchronized void refresh(ViewNode node) {
      // Only posts the refresh. It runs later on the executor's thread, not inside this lock.
      uiExecutor.post(new NodeRefreshTask(this, node));
   }
}
