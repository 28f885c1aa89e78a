/*
 * Merges the value of each visited SDK parameter into a shared parameters builder during a config
 * walk.
 */
package com.apptimize;

class SdkParametersVisitor extends ConfigWalker {
   final SdkParametersBuilder newSdkParametersBuilder;
   final DeviceModule deviceModule;

   SdkParametersVisitor(DeviceModule deviceModule, SdkParametersBuilder newSdkParametersBuilder) {
      // The constructor raises the shared counter only while the debug flag is set. visit then
      // flips that flag whenever the counter it reads is nonzero.
      int counter = DeviceModule.counter;
      this.deviceModule = deviceModule;
      this.newSdkParametersBuilder = newSdkParametersBuilder;
      if(Logger.debugFlag) {
         ++counter;
         DeviceModule.counter = counter;
      }

   }

   @Override
   public boolean visit(SdkParameter parameter) {
      int counter = DeviceModule.counter;
      this.newSdkParametersBuilder.merge(parameter.getValue());
      if(counter != 0) {
         Logger.debugFlag = Logger.debugFlag ^ true;
      }

      return true;
   }
}
