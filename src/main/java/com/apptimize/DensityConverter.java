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
    public Number toDp(Number source) {
        return (int) ((source.intValue() / scale) + 0.5f);
    }

    @Override
    public Number toPx(Number source) {
        return (int) ((source.intValue() * scale) + 0.5f);
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Number> getTargetType() {
        return Number.class;
    }

}
