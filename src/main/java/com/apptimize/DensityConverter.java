/*
 * Converts integer values by a fixed display scale factor: convert multiplies by it and reverse
 * divides by it, and both round the result to an int.
 */
package com.apptimize;

import android.content.res.Resources;

/**
 * A {@link Converter} implementation that will convert between pixel and dp values.
 */
public class DensityConverter implements Converter<Number, Number> {

    private float scale;

    public DensityConverter(float scale) {
        this.scale = scale;
    }


    public static DensityConverter forDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().density);
    }

    public static DensityConverter forScaledDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().scaledDensity);

    }

    @Override
    public Number reverse(Number source) {
        // The input is truncated to int before scaling. At scale 1.5, reverse(10) gives (int)(6.67
        // + 0.5) = 7 and convert(10) gives 15. For negative results the cast truncates toward
        // zero, so convert(-10) gives (int)(-14.5) = -14.
        return (int) ((source.intValue() / scale) + 0.5f);
    }

    @Override
    public Number convert(Number source) {
        return (int) ((source.intValue() * scale) + 0.5f);
    }

    @Override
    public Class<Number> inputType() {
        return Number.class;
    }

    @Override
    public Class<Number> outputType() {
        return Number.class;
    }

}
