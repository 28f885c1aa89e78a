/*
 * The horizontal part of a TextView's gravity, read and written through HORIZONTAL_GRAVITY_MASK. A
 * single shared instance is GravityProperty.HORIZONTAL.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class HorizontalGravityProperty extends GravityProperty {

    private final static String methodName;

    // XOR-decodes the obfuscated method name.
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] ^= (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 46 : 72 : 58 : 103 : 92);
            index++;
        }
        methodName = new String(chars).intern();
    }

    /**
     * The no-argument constructor is private, so instances come only from the package constructor
     * below.
     */
    private HorizontalGravityProperty() {
    }

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getGravityMethod() throws NoSuchMethodException {
        // Looks up a public TextView method by the stored name with a single int parameter. If no
        // such method exists, getMethod throws NoSuchMethodException.
        return TextView.class.getMethod(methodName, int.class);
    }

    @Override
    public void setValue(TextView textView, Integer value) {
        setGravityBits(textView, value, Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public Integer getValue(TextView textView) {
        // Keeps only the horizontal bits. For example, gravity 0x35 (TOP|RIGHT) reads as 0x05.
        return textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    // Package-visible constructor; the marker argument is unused.
    HorizontalGravityProperty(GravityAccess access) {
        this();
    }
}
