/*
 * Base for properties that read and write one masked part of a TextView's gravity bits. HORIZONTAL
 * and VERTICAL are shared instances of it.
 */
package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

public abstract class GravityProperty implements Property<Integer, Integer, TextView> {

    public static final GravityProperty HORIZONTAL = new HorizontalGravityProperty(null);
    public static final GravityProperty VERTICAL = new VerticalGravityProperty(null);

    /**
     * Only the bits inside the mask change, and value bits outside the mask are dropped. Example:
     * gravity 0x33 (TOP|LEFT), mask 0x07, value 0x05 (RIGHT) gives (0x33 & ~0x07) | 0x05 = 0x35.
     */
    static void setGravityBits(TextView textView, int value, int mask) {
        textView.setGravity((textView.getGravity() & ~mask) | (value & mask));
    }

    /** The view's setter that changes this property (the one that gets hooked). */
    public abstract Method getGravityMethod() throws NoSuchMethodException;

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Object read(View view) {
        return getValue((TextView) view);
    }

    @Override
    public void write(View view, Object value) {
        // Throws ClassCastException if the view is not a TextView or the value is not a Number.
        // Any Number is accepted and truncated by intValue().
        setValue((TextView) view, ((Number) value).intValue());
    }
}
