/*
 * Each create method builds an instance, registers it with VariableRegistry, declares it to
 * Apptimize with its default and then returns it; nestedType is always null for these four.
 * value() goes through Apptimize.getVariableValue, which returns the default before setup. Calling
 * a create method twice with one name builds and registers two instances.
 */
package com.apptimize;

/**
 * A dynamic variable the app declares with a name, a type and a default value; {@link #value()} gives its value in
 * the enrolled variant, or the default.
 */
public final class ApptimizeVar<T> {
   static final String TYPE_STRING = "string";
   static final String TYPE_INTEGER = "int";
   static final String TYPE_DOUBLE = "double";
   /**
    * Booleans use the flag type string, so they share FlagVariable's type.
    */
   static final String TYPE_BOOLEAN = FlagVariable.TYPE;

   final T defaultValue;
   final String name;
   final String type;
   final String nestedType;

   private ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
      this.name = name;
      this.type = type;
      this.nestedType = nestedType;
      this.defaultValue = defaultValue;
   }

   private static <T> ApptimizeVar<T> declare(String name, String type, T defaultValue) {
      ApptimizeVar<T> var = new ApptimizeVar<T>(name, type, null, defaultValue);
      // Registration comes before the declaration, so the variable is already registered when the
      // SDK learns its default.
      VariableRegistry.register(var);
      Apptimize.declareVariable(var, defaultValue);
      return var;
   }

   public static ApptimizeVar<String> createString(String name, String defaultValue) {
      return declare(name, TYPE_STRING, defaultValue);
   }

   public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
      return declare(name, TYPE_INTEGER, defaultValue);
   }

   public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
      return declare(name, TYPE_DOUBLE, defaultValue);
   }

   public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
      return declare(name, TYPE_BOOLEAN, defaultValue);
   }

   /** The value in the enrolled variant, or the default. */
   public T value() {
      return Apptimize.getVariableValue(this);
   }
}
