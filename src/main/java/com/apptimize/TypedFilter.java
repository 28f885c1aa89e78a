/*
 * Keeps a stack with one entry per T node the walk is inside: enter pushes matches(node), leave
 * pops it, and getValue reads the top.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A walk plugin that, while the walk is inside a node of type T, holds the result of {@link #matches} for the
 * innermost such node; outside any T node it holds the initial value.
 */
public abstract class TypedFilter<T, R> implements VisitorPlugin {
   private final Class<T> type;
   private final R initial;
   private final List<R> values = new ArrayList<R>();

   protected TypedFilter(Class<T> type, R initial) {
      this.type = type;
      this.initial = initial;
   }

   protected abstract R matches(T node);

   public R getValue() {
      return this.values.isEmpty() ? this.initial : this.values.get(this.values.size() - 1);
   }

   @Override
   public void enter(ConfigNode node) {
      if (this.type.isInstance(node)) {
         // matches runs once per node, on entry, and its result is reused until leave. For
         // example, if the outer T gives "a" and the inner T gives "b", getValue is "b" inside the
         // inner node and "a" again after leaving it.
         this.values.add(this.matches(this.type.cast(node)));
      }
   }

   @Override
   public void leave(ConfigNode node) {
      // The empty check keeps an unmatched leave from throwing; enter and leave must come in pairs
      // for the stack to follow the walk.
      if (this.type.isInstance(node) && !this.values.isEmpty()) {
         this.values.remove(this.values.size() - 1);
      }
   }
}
