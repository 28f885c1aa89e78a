/*
 * Describes one view property the editor handles: its name, the view class it applies to, typed
 * access on that view, and untyped read and write through JSON-form values.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * A property of a kind of view that the visual editor reads and overrides.
 *
 * @param <J> the type of its value in JSON
 * @param <T> the type of its value on the view
 * @param <V> the kind of view that has it
 */
interface Property<J, T, V extends View> {

   String getName();

   Class<V> getViewClass();

   /**
    * The typed getter and setter need a view of the right class, while read and write take any
    * View.
    */
   T getValue(V view);

   void setValue(V view, T value);

   /** The property's value on the given view, in JSON form. */
   Object read(View view) throws JSONException, UnsupportedApiException;

   /** Sets the property on the given view from a value in JSON form. */
   void write(View view, Object value) throws UnsupportedApiException;
}
