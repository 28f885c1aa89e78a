/*
 * Forwards values to core.sink. setLongValue skips null and unboxes any other value, while
 * setStringValue passes its argument through unchanged, null included.
 */
package com.apptimize;

public class ValueForwarder {

    final Core core;

    public ValueForwarder(Core impl) {
        this.core = impl;
    }

    public void setLongValue(Long v) {
        // Without this check, unboxing a null Long would throw NullPointerException.
        if (null != v) {
            core.sink.setLong(v);
        }
    }

    public void setStringValue(String v) {
        core.sink.setString(v);
    }

}
