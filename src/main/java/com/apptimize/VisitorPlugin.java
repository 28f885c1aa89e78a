/*
 * Hooks called around each ConfigNode of a revision walk: enter first, then leave after its
 * children.
 */
package com.apptimize;

/**
 * A plugin registered on a RevisionVisitor: it is told when the walk enters a node (before the walker sees it) and
 * when it leaves it (after the node's children).
 */
public interface VisitorPlugin {

   void enter(ConfigNode node);

   void leave(ConfigNode node);
}
