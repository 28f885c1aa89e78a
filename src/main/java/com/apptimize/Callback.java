/*
 * Single-method completion hook that is invoked through onComplete with no arguments or result.
 */
package com.apptimize;

public interface Callback {
	public void onComplete();
}
