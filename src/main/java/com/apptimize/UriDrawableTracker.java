/*
 * DrawableProvider that records every URI it is asked for and answers each request with the same
 * tiny placeholder drawable. getUris returns a snapshot of the recorded URIs and clear resets
 * them; the reverse lookups are unsupported.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class UriDrawableTracker implements DrawableProvider {

    private List<URI> uris;

    private BitmapDrawable drawable;

    private Bitmap bitmap;

    final ImageLoader loader;

    UriDrawableTracker(ImageLoader loader) {
        this.loader = loader;

        uris = new ArrayList<>();
        // A 1x1 ALPHA_8 bitmap is the smallest bitmap that can back the shared placeholder.
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads from loader, so loader must be assigned first, as it is above.
        drawable = new BitmapDrawable(getResources(), bitmap);
    }

    public synchronized void clear() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        // A copy, so callers can iterate while other threads keep adding URIs.
        return new ArrayList<>(uris);
    }

    @Override
    public void releaseDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable getDrawable(URI uri) {
        // Duplicates are kept and the order of requests is preserved.
        uris.add(uri);
        return drawable;
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }
}
