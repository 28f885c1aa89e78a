/*
 * A plain mutable holder with one public field, the app key, which stays null until it is set.
 */
package com.apptimize;

/**
 * Pairing settings read at setup: the app key checksum the developer copied to the clipboard.
 */
public final class SdkSettings {
   public String appKey;

   public SdkSettings() {
   }
}
