/*
 * Holds only the most recently registered queue: a second register replaces the first, and both
 * happen under the object's lock.
 */
package com.apptimize;

/**
 * Where an {@link EventQueue} registers itself when it is built (the main class's {@code queueRegistrar}).
 */
final class Registrar {
   private EventQueue queue;

   synchronized void register(EventQueue queue) {
      this.queue = queue;
   }
}
