/*
 * Single-method supplier of the test info, typed by the implementer.
 */
package com.apptimize;

/**
 * Supplies the test info.
 */
interface TestInfoSource<T> {
   T getTestInfo();
}
