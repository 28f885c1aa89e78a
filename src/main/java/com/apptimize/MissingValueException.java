/*
 * Unchecked error for a required value that is absent or invalid, built either from a message
 * alone or from a message and the failure that caused it.
 */
package com.apptimize;

/**
 * A required value is missing or invalid (a wrong version, an empty id or label, a missing attribute). Unchecked: the
 * parsers that throw it declare nothing, and callers catch it where they handle a bad revision.
 */
public class MissingValueException extends RuntimeException {

   public MissingValueException(String message) {
      super(message);
   }

   public MissingValueException(String message, Throwable cause) {
      super(message, cause);
   }
}
