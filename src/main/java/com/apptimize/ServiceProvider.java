package com.apptimize;

/**
 * The parts of the SDK context ({@link ReentrantTaskRunner}) that the components use.
 */
interface ServiceProvider {

   /** the SDK's serial executor and registry of replicated proxies */
   ConfigRegistry getExecutor();

   /** the clock and scheduler */
   UserState getClock();
}
