/*
 * Tests how code-block tests choose and run a variant method. Each test starts from a session
 * whose stored values are placed directly through SyncManager.saveSnapshot: 'colors' is enrolled
 * in blue and 'crash' in boom, and 'plain' has no entry. The cases check that runTest runs the
 * stored variant or baseline, and that runCodeBlockWithMethod runs a named method. They also check
 * that it falls back to baseline for a method that declares a checked exception or does not exist.
 * A runtime exception thrown by the variant is returned by runCodeBlockWithMethod but rethrown by
 * runTest.
 */
package com.apptimize;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class CodeBlockTest {
   /**
    * Each variant method records its name in ran; checked declares a checked exception and boom
    * throws, which drives the fallback cases.
    */
   public static class Colors extends ApptimizeTest {
      final List<String> ran = new ArrayList<String>();

      public void baseline() {
         ran.add("baseline");
      }

      public void blue() {
         ran.add("blue");
      }

      public void checked() throws Exception {
         ran.add("checked");
      }

      public void boom() {
         throw new IllegalStateException("boom");
      }
   }

   /**
    * Sets the SDK up, then hands the values to the session's SyncManager as processing a revision ends (its
    * saveSnapshot): a revision cannot come in through ExperimentConfig.fromJson while its hidden keys read "".
    */
   static void setupWithStore(Map<String, ExperimentValue> values) throws Exception {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      // The SessionManager's experimentController field holds the SyncManager, and saveSnapshot is
      // private, so both are reached by reflection. The method is called with an empty event
      // record and empty collections apart from the values.
      Field manager = SessionManager.class.getDeclaredField("experimentController");
      manager.setAccessible(true);
      Method save = SyncManager.class.getDeclaredMethod("saveSnapshot", EventRecord.class, Map.class, Map.class,
            Map.class, Set.class, Set.class, List.class);
      save.setAccessible(true);
      save.invoke(manager.get(Apptimize.runtime.getSessionManager()), new EventRecord(null, null, null, 0, null, null, 0),
            values, Map.of(), Map.of(), Set.of(), Set.of(), List.of());
   }

   /** A code block's store key; its type part is a hidden string and reads "". */
   static String key(String test) {
      return KeyUtils.buildKey("", null, test);
   }

   private final Colors test = new Colors();

   @Before
   public void setUp() throws Exception {
      // Each key is paired with a CodeBlockValue naming the enrolled variant method: blue for
      // colors and boom for crash.
      setupWithStore(Map.of(key("colors"), new CodeBlockValue("colors", "blue", false, null, null),
            key("crash"), new CodeBlockValue("crash", "boom", false, null, null)));
   }

   @After
   public void tearDown() {
      TestSdk.reset();
   }

   @Test
   public void runTestRunsTheStoredVariant() {
      Apptimize.runTest("colors", test);
      assertEquals(List.of("blue"), test.ran);
   }

   @Test
   public void runTestWithoutVariantRunsBaseline() {
      Apptimize.runTest("plain", test);
      assertEquals(List.of("baseline"), test.ran);
   }

   @Test
   public void namedVariantRuns() {
      assertNull(Apptimize.runtime.runCodeBlockWithMethod(test, "colors", "blue"));
      assertEquals(List.of("blue"), test.ran);
   }

   @Test
   public void variantFallbacks() {
      ApptimizeRuntime runtime = Apptimize.runtime;
      assertNull(runtime.runCodeBlockWithMethod(test, "colors", "checked"));
      assertNull(runtime.runCodeBlockWithMethod(test, "colors", "missing"));
      assertEquals(List.of("baseline", "baseline"), test.ran);
      assertEquals("boom", runtime.runCodeBlockWithMethod(test, "colors", "boom").getMessage());
      assertThrows(IllegalStateException.class, () -> Apptimize.runTest("crash", test));
   }
}
