package com.apptimize;

/** Visits the nodes of a configuration revision. */
public interface ConfigVisitor {

   /** Visits a node; false means the walk should stop. */
   boolean visit(ConfigNode node);
}
