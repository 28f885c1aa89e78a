/*
 * Converter between JSON null and EmptyDrawableHolder. convert ignores its input and returns a new
 * holder on each call, and reverse always returns JSONObject.NULL whatever it is given.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements Converter<Object, EmptyDrawableHolder> {

    @Override
    public Object reverse(EmptyDrawableHolder nil) {
        return JSONObject.NULL;
    }

    @Override
    public EmptyDrawableHolder convert(Object obj) {
        return new EmptyDrawableHolder();
    }

    @Override
    public Class<Object> inputType() {
        return Object.class;
    }

    @Override
    public Class<EmptyDrawableHolder> outputType() {
        return EmptyDrawableHolder.class;
    }

}
