/*
 * Mutable per-thread depth counter that starts at zero.
 */
package com.apptimize;

/**
 * One thread's depth, kept by ThreadDepthCounter.
 */
final class DepthState {
   int depth = 0;
}
