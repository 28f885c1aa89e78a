/*
 * Maps image URIs to drawables both ways: getDrawable builds one for a URI, getUri maps a drawable
 * it gave back to that URI, and releaseDrawable gives it up.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Gives drawables for image URIs, and tells which URI a drawable it gave stands for.
 */
interface DrawableProvider {

   Drawable getDrawable(URI uri);

   URI getUri(Drawable drawable);

   void releaseDrawable(Drawable drawable);

   Resources getResources();
}
