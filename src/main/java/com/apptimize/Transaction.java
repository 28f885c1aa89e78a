package com.apptimize;

/**
 * A write transaction on the event rows of a {@link Database}. Ended by {@link #end()} in a finally block; kept only
 * after {@link #markSuccessful()}.
 */
interface Transaction extends ConfigListener {
}
