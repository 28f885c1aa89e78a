/*
 * Plain enum of seven families, with no fields or methods.
 */
package com.apptimize;

/** The family of an Operator: what kind of value a Condition compares against. */
enum ValueType {
   SCALAR,
   LIST,
   SET,
   MAP,
   COMPOUND,
   ATTRIBUTE,
   INVALID
}
