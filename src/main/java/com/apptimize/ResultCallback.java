/*
 * A single-method callback that receives one value of type T.
 */
package com.apptimize;

/**
 * Receives a result delivered later.
 */
interface ResultCallback<T> {
   void handle(T result);
}
