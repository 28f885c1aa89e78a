/*
 * Converter whose convert and reverse both return the input unchanged, reporting the class given
 * to of as both input and output type; the public static enabled flag plays no part in either
 * conversion.
 */
package com.apptimize;

public class IdentityConverter<T> implements Converter<T,T> {

    private Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    public static <T> IdentityConverter<T> of(Class<T> type) {
        return new IdentityConverter<>(type);
    }

    @Override
    public T convert(T value) {
        return value;
    }

    @Override
    public T reverse(T value) {
        return value;
    }

    @Override
    public Class<T> inputType() {
        return type;
    }

    @Override
    public Class<T> outputType() {
        return type;
    }

    public static boolean enabled;

}
