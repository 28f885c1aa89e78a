/*
 * Callback for URI image requests that only the listener can fulfil.
 */
package com.apptimize;

import java.net.URI;

/**
 * Asked for the images that only it can give (their bytes come back through ImageLoader.handleBitmapPayload).
 */
interface ImageListener {

   void onRequest(URI uri);
}
