package com.apptimize;

import android.widget.TextView;

public abstract class GravityProperty implements ViewProperty<Integer, TextView> {

    public static final GravityProperty HORIZONTAL = new HorizontalGravityProperty(null);
    public static final GravityProperty VERTICAL = new VerticalGravityProperty(null);

    static void setGravityBits(TextView textView, int value, int mask) {
        textView.setGravity((textView.getGravity() & ~mask) | (value & mask));
    }
}
