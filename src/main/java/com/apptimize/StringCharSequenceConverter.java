/*
 * Converter between String and CharSequence. convert returns the same String instance, since every
 * String is a CharSequence.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {

    @Override
    public String reverse(CharSequence cs) {
        // Any CharSequence, such as a StringBuilder, comes back as a String copy of its text; a
        // null argument throws NullPointerException.
        return cs.toString();
    }

    @Override
    public CharSequence convert(String obj) {
        return obj;
    }

    @Override
    public Class<String> inputType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> outputType() {
        return CharSequence.class;
    }

}
