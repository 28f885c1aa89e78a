/*
 * Keeps only the most recent items up to a fixed capacity; add and drain share the queue's lock,
 * so producers and a draining consumer can use it from different threads.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A FIFO of at most {@code capacity} items that drops the oldest item when full.
 */
final class BoundedQueue<E> {
   private final int capacity;
   private final ArrayDeque<E> items;

   BoundedQueue(int capacity) {
      this.capacity = capacity;
      this.items = new ArrayDeque<E>(capacity);
   }

   /** Adds the item, dropping the oldest one when the queue is full. */
   synchronized void add(E item) {
      // With capacity 3 holding a, b, c, adding d removes a and leaves b, c, d.
      if (items.size() >= capacity) {
         items.pollFirst();
      }
      items.addLast(item);
   }

   /** Removes and returns all items, oldest first. */
   synchronized List<E> drain() {
      // The copy is taken before clearing, so items added after drain returns go into the next
      // batch.
      List<E> drained = new ArrayList<E>(items);
      items.clear();
      return drained;
   }
}
