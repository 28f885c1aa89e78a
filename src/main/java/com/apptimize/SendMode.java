/*
 * Two delivery modes, one of which is passed with each event to the queue's send step.
 */
package com.apptimize;

/**
 * How a queued event reaches the database: IMMEDIATE writes it out at once, DEFERRED leaves it in the
 * {@link EventStore}'s buffer until the next flush.
 */
enum SendMode {
   IMMEDIATE,
   DEFERRED
}
