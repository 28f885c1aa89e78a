/*
 * Unchecked exception with a message; ViewMatcher catches it to skip a property it cannot read.
 */
package com.apptimize;

/**
 * Thrown when something the SDK needs is not available at the device's API level.
 */
public class UnsupportedApiException extends RuntimeException {

   public UnsupportedApiException(String message) {
      super(message);
   }
}
