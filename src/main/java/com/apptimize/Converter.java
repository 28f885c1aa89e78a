/*
 * Two-way conversion contract with runtime class tokens for both sides, so callers can match a
 * converter to a value.
 */
package com.apptimize;

/**
 * Converts values of an input type (the JSON side) to an output type (the value side) and back.
 */
public interface Converter<R, T> {

   T convert(R input);

   R reverse(T output);

   Class<R> inputType();

   Class<? extends T> outputType();
}
