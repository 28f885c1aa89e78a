/*
 * Implementations get prepare called with every converter the values pass through.
 */
package com.apptimize;

/**
 * What an activity's values are applied to; it is readied with each converter the values go through.
 */
interface Target {

   void prepare(Converter<?, ?> converter);
}
