/*
 * Joins two converters end to end, so a value of type R goes through the inner converter to S and
 * then through the outer one to T.
 */
package com.apptimize;

public class ChainedConverter<R, S, T> implements Converter<R, T> {

    private Converter<S, T> outer;
    private Converter<R, S> inner;

    private ChainedConverter(Converter<S, T> outer, Converter<R, S> inner){
        this.outer = outer;
        this.inner = inner;
    }

    public static <R, S, T> ChainedConverter<R, S, T> of(Converter<S, T> outer, Converter<R, S> inner){
        return new ChainedConverter<R, S, T>(outer, inner);
    }

    @Override
    public T convert(R input) {
        return this.outer.convert(this.inner.convert(input));
    }

    @Override
    public R reverse(T output) {
        // Undoing runs in the opposite order, outer first, because the outer converter produced
        // the final value.
        return this.inner.reverse(this.outer.reverse(output));
    }

    @Override
    public Class<R> inputType() {
        return this.inner.inputType();
    }

    @Override
    public Class<? extends T> outputType() {
        return this.outer.outputType();
    }
}
