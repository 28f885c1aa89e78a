/*
 * A ValueProvider whose value is whatever the snapshot's getSessionData returns, handed back
 * unchanged.
 */
package com.apptimize;

/** Takes a Condition's value from the snapshot's session data: the list of maps that MATCHES_MAP compares. */
class ListProvider extends ValueProvider {
   private final ReentrantTaskRunner taskRunner;

   ListProvider(String name, ReentrantTaskRunner taskRunner) {
      super(name);
      this.taskRunner = taskRunner;
   }

   @Override
   protected Object resolve(ConfigSnapshot snapshot) {
      return snapshot.getSessionData();
   }
}
