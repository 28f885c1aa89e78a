/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.apptimize;

/**
 * A configurable property that is not supported, or whose value is invalid.
 */
final class ConfigurationException extends RuntimeException {
   ConfigurationException(String message) {
      super(message);
   }
}
