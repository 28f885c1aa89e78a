/*
 * Holds only constants; callers pass one to the status reporter, as EventPersister does with
 * INVALID_JSON when it cannot build an upload body.
 */
package com.apptimize;

/**
 * Codes of the problems the SDK reports through its status reporter.
 */
enum ErrorCode {
   /** An event got a sequence number that does not follow the last one. */
   SEQUENCE_MISMATCH,
   /** State could not be (de)serialised. */
   E,
   /** An HTTP request body encoded to zero bytes. */
   F,
   DEBUGGABLE_BUILD_CERTIFICATE,
   CACHED_CONFIG_READ,
   CACHE_DISCARDED,
   INVALID_JSON,
   NOT_MAIN_PROCESS,
   VARIABLE_MISMATCH
}
