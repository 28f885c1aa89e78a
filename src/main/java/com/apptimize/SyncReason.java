/*
 * An enum with one constant, CHECK, which callers pass as the reason.
 */
package com.apptimize;

/**
 * Why the SDK's state is checked against the caller's.
 */
enum SyncReason {
   CHECK
}
