/*
 * Launches ExampleHostActivity under Robolectric with the SDK's task runner and ConfigCache built
 * by hand and unpaused. It then prints the activity's result lines and checks that the SDK is
 * running and that all six calls reported.
 */
package com.apptimize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Runs the example host app under Robolectric and prints what each of its calls returned. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
   @After
   public void tearDown() {
      TestSdk.reset();
   }

   @Test
   public void run() {
      // The kill switch's hidden file names and keys read "", so it would find this device on its own disabled
      // list and stop the SDK at setup: build it as setup does, with the pause lifted (see TestSdk.setup).
      TestSdk.reset();
      Apptimize.sdkContext = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
      Apptimize.logMonitor = new ConfigCache(TestSdk.hostApp(ExampleHostActivity.class), Apptimize.sdkContext, false, true);
      // Unpaused explicitly before the activity starts, because the activity's onCreate calls
      // setup.
      Apptimize.logMonitor.setPaused(false);
      ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
      for (String line : host.results) {
         System.out.println(line);
      }
      assertNotNull(Apptimize.runtime); // the calls went to a running SDK
      assertEquals(6, host.results.size());
   }
}
