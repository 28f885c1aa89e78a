package com.apptimize;

import java.util.List;

/** A node of a configuration revision's tree, as walked by a ConfigVisitor. */
public interface ConfigNode {

   /** Hands this node to the visitor ({@code return visitor.visit(this)}); false stops the walk. */
   boolean accept(ConfigVisitor visitor);

   /** The node's direct children, in order. */
   List<ConfigNode> getAllChildren();
}
