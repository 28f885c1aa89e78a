/*
 * Loads image bitmaps off the calling thread: each fetch runs on the executor, tries the disk
 * cache first, then downloads over HTTP and caches the raw bytes only when they decode. The
 * loader's isCanceled is checked before any work and again afterwards, so a request cancelled
 * during a slow download is dropped rather than delivered. Results go back through the disk
 * cache's loader with the original request id.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Gets the bitmaps of image URIs for an ImageLoader: from its disk cache, or downloaded (when online) on the
 * executor, stored in the cache and handed to the loader unless the request was cancelled meanwhile.
 */
final class BitmapFetcher {
   private static final String TAG = BitmapFetcher.class.getSimpleName();

   private final ImageLoader.FetchCallbacks callbacks;
   private final ExecutorService executor;
   private final NetworkMonitor network;
   private final DiskCache diskCache;

   BitmapFetcher(ImageLoader.FetchCallbacks callbacks, Context context, ExecutorService executor,
         NetworkMonitor network, DiskCache diskCache) {
      this.callbacks = callbacks;
      this.executor = executor;
      this.network = network;
      this.diskCache = diskCache;
      // The cache lives in a subdirectory of the app's cache directory named after
      // ImageLoader.TAG, where the system may clear files under storage pressure.
      diskCache.setDirectory(new File(context.getCacheDir(), ImageLoader.TAG));
   }

   /** Gets the bitmap in the background and hands it to the loader under the request id. */
   void fetch(final URI uri, final int requestId) {
      executor.execute(new Runnable() {
         @Override
         public void run() {
            // Checked before touching disk or network, so a request cancelled while queued costs
            // nothing.
            if (callbacks.isCanceled(uri, requestId)) {
               return;
            }
            Bitmap bitmap = getBitmap(uri);
            if (bitmap == null) {
               bitmap = download(uri);
            }
            // The second check catches a cancellation made while reading or downloading; a failed
            // load is also dropped here without any callback.
            if (bitmap == null || callbacks.isCanceled(uri, requestId)) {
               return;
            }
            // Delivery happens on the executor thread, not on the thread that called fetch.
            diskCache.loader.onBitmapLoaded(uri, bitmap, requestId);
         }
      });
   }

   /** The cached bitmap of the URI, or null when it is not in the cache. */
   Bitmap getBitmap(URI uri) {
      byte[] data = diskCache.read(uri);
      return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
   }

   private Bitmap download(URI uri) {
      // A null monitor means connectivity is unknown, so the download is attempted anyway.
      if (network != null && network.isOffline()) {
         return null;
      }
      try {
         HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
         try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole response is collected in memory in 8192-byte chunks, because it is decoded
            // in one piece and stored unchanged.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
               out.write(buffer, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Bytes that fail to decode are not cached, so a bad response is downloaded again next
            // time rather than read back from disk.
            if (bitmap != null) {
               diskCache.store(uri, data);
            }
            return bitmap;
         } finally {
            // The connection is released even when reading or decoding throws.
            connection.disconnect();
         }
      } catch (IOException e) {
         Logger.warn(TAG, uri.toString(), e);
         return null;
      } catch (IllegalArgumentException e) {
         Logger.warn(TAG, uri.toString(), e);
         return null;
      }
   }
}
