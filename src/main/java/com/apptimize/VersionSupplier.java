/*
 * Single-method supplier, typed by the implementer, that returns the SDK version.
 */
package com.apptimize;

/**
 * Supplies the SDK's version.
 */
interface VersionSupplier<T> {
   T getSdkVersion();
}
