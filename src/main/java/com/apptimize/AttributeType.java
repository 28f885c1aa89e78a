/*
 * Sorts attribute values into three types by their runtime class.
 */
package com.apptimize;

/**
 * The value type of a user attribute; {@code AttributeStore.getByType} returns the attributes of one type.
 */
enum AttributeType {
   STRING, NUMBER, BOOLEAN;

   /** Whether the attribute value is of this type. */
   boolean matches(Object value) {
      // A null value matches no type, since instanceof is false for null.
      switch (this) {
         case STRING:
            return value instanceof String;
         case NUMBER:
            return value instanceof Number;
         default:
            return value instanceof Boolean;
      }
   }
}
