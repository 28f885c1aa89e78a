/*
 * Adapts TypedFilter so that a subclass supplies only convert: matches is final and returns the
 * conversion of each node of the filtered type.
 */
package com.apptimize;

/**
 * A walk plugin that converts the innermost node of type S the walk is in; {@link #getValue()} is that conversion
 * (null outside any S node).
 */
public abstract class AbstractConverter<S, T> extends TypedFilter<S, T> {

   protected AbstractConverter(Class<S> type) {
      super(type, null);
   }

   protected abstract T convert(S input);

   @Override
   protected final T matches(S node) {
      return this.convert(node);
   }
}
