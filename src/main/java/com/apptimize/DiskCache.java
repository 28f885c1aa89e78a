/*
 * Caches image bytes per URI in two layers: store() puts bytes in an in-memory map, and flush()
 * writes them to files named by the URI's SHA-1 hash in the directory given by setDirectory().
 * read() checks the map first and then the file, and remove() clears both. Every public method is
 * synchronized on the cache, so the map and the file writes never interleave. Until a directory is
 * set, nothing touches the disk: fileFor() returns null, read() sees only the map, and flush()
 * keeps everything pending.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The image bytes of an ImageLoader kept on disk, one file per URI: stored bytes are held in memory until flush()
 * writes them out.
 */
final class DiskCache {
   private static final String TAG = DiskCache.class.getSimpleName();

   final ImageLoader loader;
   private File directory;
   /**
    * Bytes stored but not yet written; a later store for the same URI replaces the earlier bytes,
    * so only the latest is written.
    */
   private final Map<URI, byte[]> pending = new HashMap<URI, byte[]>();

   DiskCache(ImageLoader loader) {
      this.loader = loader;
   }

   /** The directory the files go to (set once the loader's context is known). */
   synchronized void setDirectory(File directory) {
      this.directory = directory;
   }

   synchronized void store(URI uri, byte[] data) {
      pending.put(uri, data);
   }

   synchronized void remove(URI uri) {
      // The in-memory entry is dropped first, so a read returns null even when the file cannot be
      // deleted; a failed delete is only logged.
      pending.remove(uri);
      File file = fileFor(uri);
      if (file != null && file.exists() && !file.delete()) {
         Logger.warn(TAG, file.getPath());
      }
   }

   /** The bytes stored for the URI, or null. */
   synchronized byte[] read(URI uri) {
      // Pending bytes win over the file, so a store that has not been flushed yet is still seen.
      byte[] data = pending.get(uri);
      if (data != null) {
         return data;
      }
      File file = fileFor(uri);
      if (file == null || !file.isFile()) {
         return null;
      }
      try {
         InputStream in = new FileInputStream(file);
         try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is copied in 8 KB chunks; a 20,000-byte file takes three reads (8192,
            // 8192, 3616) before read() returns -1.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
               out.write(buffer, 0, n);
            }
            return out.toByteArray();
         } finally {
            in.close();
         }
      } catch (IOException e) {
         Logger.warn(TAG, file.getPath(), e);
         return null;
      }
   }

   /** Writes the stored bytes out to their files. */
   synchronized void flush() {
      // With no directory the pending bytes stay in memory, so a flush before setDirectory loses
      // nothing.
      if (directory == null || pending.isEmpty()) {
         return;
      }
      // If the directory cannot be created, everything stays pending for a later flush.
      if (!directory.isDirectory() && !directory.mkdirs()) {
         Logger.warn(TAG, directory.getPath());
         return;
      }
      for (Map.Entry<URI, byte[]> entry : pending.entrySet()) {
         File file = fileFor(entry.getKey());
         try {
            OutputStream out = new FileOutputStream(file);
            try {
               out.write(entry.getValue());
            } finally {
               out.close();
            }
         } catch (IOException e) {
            Logger.warn(TAG, file.getPath(), e);
         }
      }
      // Cleared once every entry has been tried, including entries whose write failed and was
      // logged; later reads of those URIs go to their files.
      pending.clear();
   }

   /**
    * Names the file by the lowercase hex SHA-1 of the URI's UTF-8 string, always 40 characters, so
    * any URI gives a valid file name and equal URIs share one file; null means no directory is set
    * yet.
    */
   private File fileFor(URI uri) {
      if (directory == null) {
         return null;
      }
      try {
         byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes("UTF-8"));
         StringBuilder name = new StringBuilder();
         for (byte b : digest) {
            // Masking after the shift makes negative bytes give two hex digits: byte -1 (0xFF)
            // gives 'f' and 'f', and byte 0x3A gives '3' and 'a'.
            name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
         }
         return new File(directory, name.toString());
      } catch (NoSuchAlgorithmException e) {
         // SHA-1 and UTF-8 are always available on the Java platform, so these branches are not
         // expected to run and are wrapped unchecked.
         throw new IllegalStateException(e);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }
}
