/*
 * Declares one method that supplies a Database.
 */
package com.apptimize;

public interface ObjectSource {
    Database get();
}
