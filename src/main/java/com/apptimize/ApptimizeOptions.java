/*
 * Holds the setup options as plain fields. Each setter returns this, so calls chain, as in new
 * ApptimizeOptions().setDeviceName(n).setMultiprocessModeEnabled(true). A new object has every
 * flag false and no device name, and setters store their argument without checks.
 */
package com.apptimize;

/**
 * The options the app sets up the SDK with.
 */
public class ApptimizeOptions {

   /** The levels of the SDK's log. */
   public enum LogLevel {
      VERBOSE,
      DEBUG,
      INFO,
      WARN,
      ERROR
   }

   private String deviceName;
   private boolean developerModeDisabled;
   private boolean multiprocessModeEnabled;
   private boolean explicitEnablingRequired;
   private boolean thirdPartyEventExportingEnabled;
   private boolean thirdPartyEventImportingEnabled;

   public ApptimizeOptions() {
   }

   /** The device's name on the dashboard; null for the default. */
   public String getDeviceName() {
      return deviceName;
   }

   public ApptimizeOptions setDeviceName(String deviceName) {
      this.deviceName = deviceName;
      return this;
   }

   public boolean isDeveloperModeDisabled() {
      return developerModeDisabled;
   }

   public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) {
      this.developerModeDisabled = disabled;
      return this;
   }

   /**
    * Read by setup twice: once for the kill switch it builds, and again, together with
    * isMainProcess, to decide whether this process hosts the executor's hub.
    */
   public boolean isMultiprocessModeEnabled() {
      return multiprocessModeEnabled;
   }

   public ApptimizeOptions setMultiprocessModeEnabled(boolean enabled) {
      this.multiprocessModeEnabled = enabled;
      return this;
   }

   /** Visual changes apply only to activities that enable them explicitly. */
   public boolean isExplicitEnablingRequired() {
      return explicitEnablingRequired;
   }

   public ApptimizeOptions setExplicitEnablingRequired(boolean required) {
      this.explicitEnablingRequired = required;
      return this;
   }

   public boolean isThirdPartyEventExportingEnabled() {
      return thirdPartyEventExportingEnabled;
   }

   public ApptimizeOptions setThirdPartyEventExportingEnabled(boolean enabled) {
      this.thirdPartyEventExportingEnabled = enabled;
      return this;
   }

   public boolean isThirdPartyEventImportingEnabled() {
      return thirdPartyEventImportingEnabled;
   }

   public ApptimizeOptions setThirdPartyEventImportingEnabled(boolean enabled) {
      this.thirdPartyEventImportingEnabled = enabled;
      return this;
   }
}
