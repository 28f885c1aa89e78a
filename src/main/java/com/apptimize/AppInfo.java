/*
 * Builds the version string from the SDK version and the device description: S and D give "S (D)".
 */
package com.apptimize;

/**
 * What the requests tell the server about the app and device ({@link #version} goes into a request header).
 */
final class AppInfo {
   final String deviceDescription;
   final String sdkVersion;
   final String version;

   AppInfo(String deviceDescription, String sdkVersion) {
      this.deviceDescription = deviceDescription;
      this.sdkVersion = sdkVersion;
      this.version = sdkVersion + " (" + deviceDescription + ")";
   }
}
