/*
 * Looks up a node's property value by key for selector conditions.
 */
package com.apptimize;

/**
 * Gives the current value of a node's property by its name, as a selector's conditions compare it.
 */
interface PropertyResolver {

   Object resolveValue(String key);
}
