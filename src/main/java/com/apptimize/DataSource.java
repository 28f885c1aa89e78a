/*
 * Single-method contract through which a source is given the listener it reports entries to.
 */
package com.apptimize;

/**
 * A source of state entries for the event queue; it reports them to the listener set on it.
 */
interface DataSource {
   void setListener(DataSourceListener listener);
}
