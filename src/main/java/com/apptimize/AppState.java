/*
 * PENDING_BACKGROUND marks the gap between the last activity stopping and the background timeout
 * firing.
 */
package com.apptimize;

/**
 * Where the host app stands: in the foreground, in the background, or between the two while the last
 * activity has stopped and the background timeout has not fired yet.
 */
enum AppState {
   FOREGROUND,
   BACKGROUND,
   PENDING_BACKGROUND
}
