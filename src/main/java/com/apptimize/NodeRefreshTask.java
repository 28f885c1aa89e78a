/*
 * Runnable that calls refresh on one ViewNode when run, keeping the NodeTree alongside it, so a
 * refresh can be passed to anything that takes a Runnable.
 */
package com.apptimize;

class NodeRefreshTask implements Runnable {

    final NodeTree tree;
    final ViewNode node;

    NodeRefreshTask(NodeTree tree, ViewNode node) {
        this.tree = tree;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
