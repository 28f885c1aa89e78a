/*
 * Combines two walkers into one.
 */
package com.apptimize;

/**
 * Walker that hands each node to its first walker, then to its second.
 */
final class PipelineChain extends ConfigWalker {
   private final ConfigWalker first;
   private final ConfigWalker second;

   PipelineChain(ConfigWalker first, ConfigWalker second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public boolean visit(ConfigNode node) {
      // Both walkers always see the node, even when the first says to stop. The walk goes on only
      // when both return true.
      boolean firstGoesOn = first.visit(node);
      boolean secondGoesOn = second.visit(node);
      return firstGoesOn && secondGoesOn;
   }
}
