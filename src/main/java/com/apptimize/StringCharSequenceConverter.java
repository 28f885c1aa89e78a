package com.apptimize;

public class StringCharSequenceConverter implements UnitConverter<String, CharSequence> {

    @Override
    public String toJson(CharSequence cs) {
        return cs.toString();
    }

    @Override
    public CharSequence fromJson(String obj) {
        return obj;
    }

    @Override
    public Class<String> getJsonClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getValueClass() {
        return CharSequence.class;
    }

}
