/*
 * Depth-first walk that asks the walker about each node before its children and passes a false
 * result straight up, so no further siblings or siblings of ancestors are visited after the first
 * false.
 */
package com.apptimize;

/**
 * Walks a revision's tree depth first like RevisionVisitor, but stops the whole walk as soon as the walker returns
 * false (used to find the first node that matches).
 */
public class ShortCircuitVisitor extends RevisionVisitor {
   private final ConfigWalker walker;

   public ShortCircuitVisitor(ConfigWalker walker) {
      super(walker);
      this.walker = walker;
   }

   @Override
   protected boolean visitNode(ConfigNode node) {
      if (!this.walker.visit(node)) {
         return false;
      }
      for (ConfigNode child : node.getAllChildren()) {
         // A false from any child's subtree ends this node's loop and is returned, which in turn
         // ends the parent's loop.
         if (!child.accept(this)) {
            return false;
         }
      }
      return true;
   }
}
