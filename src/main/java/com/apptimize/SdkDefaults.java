/*
 * Mutable statics with no locking. httpSettings stays null until initHttpSettings runs, and
 * useHttpSettings starts as FALSE, so the default reading of answers applies until both are
 * changed.
 */
package com.apptimize;

import java.nio.charset.Charset;

/**
 * Settings the host sets before setup: the dashboard socket's URL (null: the built-in default), the HTTP settings and
 * the developer-mode switch. A configurable property given at setup takes precedence.
 */
final class SdkDefaults {

   /** The SDK's own version. */
   static final String sdkVersion = "1.0-SNAPSHOT";

   /** The dashboard socket's URL; null for the built-in default. */
   static String socketUrl;

   /** The URL the pairing key is checked at; null for none. */
   static String keyCheckUrl;

   /** Whether the HTTP answers are read with {@link #httpSettings} rather than the default. */
   static Boolean useHttpSettings = Boolean.FALSE;

   /** The charset the HTTP answers are read in when {@link #useHttpSettings} holds. */
   static Charset httpSettings;

   /** Turns developer mode off whatever else says. */
   static boolean developerModeDisabled;

   private SdkDefaults() {
   }

   /** Sets the HTTP settings to the platform's. */
   static void initHttpSettings() {
      // Charset.defaultCharset is the JVM's default charset, so the answers' decoding then depends
      // on the platform.
      httpSettings = Charset.defaultCharset();
   }
}
