/*
 * Builds the only converter kind used here: URI strings in, drawables out. Both directions are
 * delegated to the given drawable provider.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Makes the converters between image values (URI strings) and drawables given by a drawable provider.
 */
final class ConverterFactory {

   private ConverterFactory() {
   }

   static Converter<?, ?> create(DrawableProvider provider) {
      return new UriDrawableConverter(provider);
   }

   private static final class UriDrawableConverter implements Converter<String, Drawable> {
      private final DrawableProvider provider;

      UriDrawableConverter(DrawableProvider provider) {
         this.provider = provider;
      }

      @Override
      public Drawable convert(String input) {
         // URI.create throws IllegalArgumentException on a malformed string, and that exception
         // passes straight to the caller.
         return provider.getDrawable(URI.create(input));
      }

      @Override
      public String reverse(Drawable output) {
         URI uri = provider.getUri(output);
         // A drawable the provider has no URI for converts back to null instead of to a string.
         return uri == null ? null : uri.toString();
      }

      @Override
      public Class<String> inputType() {
         return String.class;
      }

      @Override
      public Class<? extends Drawable> outputType() {
         return Drawable.class;
      }
   }
}
