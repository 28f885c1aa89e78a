/*
 * ConfigWalker callback that adds the names of ExperimentValue values to keys, where the set
 * removes duplicates.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Walker that collects the names of the variables of the variants that pass the id filter (every variant when the
 * filter has no ids) where the context is enabled.
 */
final class VariableNameCollector extends ConfigWalker {
   IdSetFilter filter;
   ContextHolder contextHolder;
   final Set<String> keys = new HashSet<String>();

   VariableNameCollector() {
   }

   @Override
   public boolean collect(ExperimentRecord variant) {
      // filter and contextHolder must be set before the walk starts; returning true every time
      // lets the walk visit every variant.
      if ((!filter.hasIds() || filter.isMatched()) && contextHolder.isEnabled()) {
         for (Value value : variant.getValues()) {
            if (value instanceof ExperimentValue) {
               keys.add(((ExperimentValue)value).getName());
            }
         }
      }
      return true;
   }
}
