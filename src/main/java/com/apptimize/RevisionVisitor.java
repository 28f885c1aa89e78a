/*
 * Plugins are kept in registration order and bracket each node. With plugins A and B, the calls
 * are A.enter, B.enter, the walker, the children's full visits, then B.leave and A.leave. Children
 * are reached through accept, so each child comes back into visit and is bracketed the same way.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a revision's whole tree depth first: for each node it tells the registered plugins that the walk enters it,
 * hands it to the walker, walks its children, then tells the plugins (in reverse order) that it leaves it.
 */
public class RevisionVisitor implements ConfigVisitor {
   private final ConfigWalker walker;
   private final List<VisitorPlugin> plugins = new ArrayList<VisitorPlugin>();

   public RevisionVisitor(ConfigWalker walker) {
      this.walker = walker;
   }

   public RevisionVisitor register(VisitorPlugin plugin) {
      this.plugins.add(plugin);
      return this;
   }

   @Override
   public boolean visit(ConfigNode node) {
      for (VisitorPlugin plugin : this.plugins) {
         plugin.enter(node);
      }
      boolean goOn = this.visitNode(node);
      for (int i = this.plugins.size() - 1; i >= 0; i--) {
         this.plugins.get(i).leave(node);
      }
      return goOn;
   }

   /** Hands the node to the walker and walks its children; true if the walk goes on. */
   protected boolean visitNode(ConfigNode node) {
      this.walker.visit(node);
      // Children's return values are ignored, so every node is visited. Because there is no
      // finally, leave is not called when the walker or a child throws.
      for (ConfigNode child : node.getAllChildren()) {
         child.accept(this);
      }
      return true;
   }
}
