/*
 * Value holder whose only field, the host app info, is fixed at construction.
 */
package com.apptimize;

/** A refresh of the SDK defaults made for the host app: the app info whose version the request carries. */
final class DefaultsRefresh {
   final AppInfo host;

   DefaultsRefresh(AppInfo host) {
      this.host = host;
   }
}
