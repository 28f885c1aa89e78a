/*
 * Declares two ways to hand a Runnable, paired with a StateContent, to an implementation.
 */
package com.apptimize;

public interface Dispatcher {

    void dispatch(StateContent toastView, Runnable r);

    void dispatchLater(StateContent toastView, Runnable r);

}
