/*
 * Checked, so callers of parse must handle it; the parsing failure is kept as its cause.
 */
package com.apptimize;

/**
 * Thrown when a response body is not the JSON expected.
 */
final class ResponseParseException extends Exception {
   ResponseParseException(Throwable cause) {
      super(cause);
   }
}
