package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements UnitConverter<Object, EmptyDrawableHolder> {

    @Override
    public Object toJson(EmptyDrawableHolder nil) {
        return JSONObject.NULL;
    }

    @Override
    public EmptyDrawableHolder fromJson(Object obj) {
        return new EmptyDrawableHolder();
    }

    @Override
    public Class<Object> getJsonClass() {
        return Object.class;
    }

    @Override
    public Class<EmptyDrawableHolder> getValueClass() {
        return EmptyDrawableHolder.class;
    }

}
