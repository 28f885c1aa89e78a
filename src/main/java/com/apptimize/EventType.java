/*
 * One constant, SDK_INITIALIZED, whose enum name is the name the internal event is logged under.
 */
package com.apptimize;

/**
 * The SDK's own events, logged as internal events under their name.
 */
enum EventType {
   SDK_INITIALIZED
}
