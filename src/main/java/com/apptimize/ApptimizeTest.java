/*
 * The app's subclass supplies baseline and the variant methods; before setup, Apptimize.runTest
 * calls baseline directly.
 */
package com.apptimize;

/**
 * A code-block test: the app subclasses it with {@link #baseline()} and one public no-argument method per variant,
 * named after the variant. The SDK runs the enrolled variant's method, or {@code baseline()}.
 */
public abstract class ApptimizeTest {
   public abstract void baseline();
}
