package com.apptimize;

/**
 * Depth counter kept separately for each thread.
 */
public class ThreadDepthCounter {
    /**
     * ThreadLocal keeps one DepthState per thread, and the depth has no bounds, so extra
     * decrements make it negative.
     */
    private ThreadLocal<DepthState> threadState = new ThreadDepthLocal(this);

    public void increment() {
        DepthState state = threadState.get();
        state.depth = state.depth + 1;
    }

    public void decrement() {
        DepthState state = threadState.get();
        state.depth = state.depth -  1;
    }

    public int getDepth() {
        DepthState state = threadState.get();
        return state.depth;
    }
}
