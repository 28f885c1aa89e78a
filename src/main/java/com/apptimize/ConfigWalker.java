/*
 * Routes each visited node to the typed callback for its runtime class through a chain of
 * instanceof checks. Anything that matches none of them goes to visitNode. Every callback returns
 * true, so a subclass overrides only the types it needs and can return false from one of them to
 * stop the walk. Whatever the chosen callback returns is what visit returns to the code driving
 * the walk.
 */
package com.apptimize;

/**
 * A visitor of single nodes: {@link #visit(ConfigNode)} hands each node to the callback of its type. Every callback
 * returns true ("go on") unless a subclass overrides it. Walkers see one node at a time; a RevisionVisitor or a
 * ShortCircuitVisitor walks them through the whole tree.
 */
public abstract class ConfigWalker implements ConfigVisitor {

   @Override
   public boolean visit(ConfigNode node) {
      // The checks run top to bottom and the first match wins, so a node that is an instance of
      // several listed types reaches only the earliest of them; reordering the checks changes
      // which callback such a node gets.
      if (node instanceof ExperimentConfig) {
         return this.visit((ExperimentConfig) node);
      }
      if (node instanceof NotificationItem) {
         return this.visit((NotificationItem) node);
      }
      if (node instanceof ExperimentAction) {
         return this.visit((ExperimentAction) node);
      }
      if (node instanceof ExperimentCondition) {
         return this.visit((ExperimentCondition) node);
      }
      if (node instanceof ExperimentExtra) {
         return this.visit((ExperimentExtra) node);
      }
      if (node instanceof BuildFlags) {
         return this.visit((BuildFlags) node);
      }
      if (node instanceof SdkParameter) {
         return this.visit((SdkParameter) node);
      }
      // Variant records go to collect instead of to a visit overload.
      if (node instanceof ExperimentRecord) {
         return this.collect((ExperimentRecord) node);
      }
      if (node instanceof ActiveExperiment) {
         return this.visit((ActiveExperiment) node);
      }
      // Nodes of no listed type land here, and so does null, because instanceof is false for null.
      return this.visitNode(node);
   }

   public boolean visit(ExperimentConfig config) {
      return true;
   }

   public boolean visit(NotificationItem notification) {
      return true;
   }

   public boolean visit(ExperimentAction action) {
      return true;
   }

   public boolean visit(ExperimentCondition condition) {
      return true;
   }

   public boolean visit(ExperimentExtra extra) {
      return true;
   }

   public boolean visit(BuildFlags item) {
      return true;
   }

   public boolean visit(SdkParameter parameter) {
      return true;
   }

   /** Called for each variant. */
   public boolean collect(ExperimentRecord variant) {
      return true;
   }

   public boolean visit(ActiveExperiment changeSet) {
      return true;
   }

   /** Called for a node of any other type (variable values). */
   public boolean visitNode(ConfigNode node) {
      return true;
   }
}
