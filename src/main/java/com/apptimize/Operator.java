/*
 * Maps between targeting-condition operators and their wire text. fromString reads a Condition's
 * operator text, and toString gives the text back for writing.
 */
package com.apptimize;

/**
 * The operators of a targeting Condition. Each has its wire name, the text a Condition's JSON carries (hidden, as all
 * of the protocol's strings).
 */
enum Operator {
   EQUALS(""),
   NOT_EQUALS(""),
   MATCHES(""),
   NOT_MATCHES(""),
   GREATER_THAN(""),
   GREATER_THAN_OR_EQUAL(""),
   LESS_THAN(""),
   LESS_THAN_OR_EQUAL(""),
   IS_TRUE(""),
   MATCHES_MAP(""),
   IN(""),
   NOT_IN(""),
   INTERSECTS(""),
   AND(""),
   OR(""),
   NOT(""),
   IS_NULL(""),
   IS_NOT_NULL(""),
   ATTRIBUTE_IS_NULL(""),
   ATTRIBUTE_IS_NOT_NULL(""),
   ATTRIBUTE_EXISTS(""),
   ATTRIBUTE_MISSING(""),
   VALID_OPERATOR(""),
   INVALID_OPERATOR(""),
   UNKNOWN("");

   private final String wireName;

   Operator(String wireName) {
      this.wireName = wireName;
   }

   /** The operator whose wire name is the given text, or UNKNOWN. */
   static Operator fromString(String text) {
      // Null text, or text that no operator carries, gives UNKNOWN. Otherwise the scan goes in
      // declaration order and returns the first operator whose text is equal.
      if (text != null) {
         for (Operator operator : values()) {
            // UNKNOWN is skipped so that it is only ever the fallback, never a match.
            if (operator != UNKNOWN && operator.wireName.equals(text)) {
               return operator;
            }
         }
      }
      return UNKNOWN;
   }

   @Override
   public String toString() {
      // Returns the wire text rather than the constant's name, so string concatenation writes the
      // protocol form.
      return this.wireName;
   }
}
