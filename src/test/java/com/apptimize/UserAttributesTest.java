/*
 * Tests user attributes across the Apptimize façade, the runtime and AttributeStore: setting,
 * replacing and clearing them per scope; values set before setup; persistence in the database; and
 * whether update reports a change. It also checks that reads before and after setup come from the
 * current state, and that processed and run listeners fire in order, including ones registered
 * before setup. calls records every listener callback in sequence. newStore opens a separate store
 * on the MAIN database, so the values it reads were persisted rather than only held in memory.
 */
package com.apptimize;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.apptimize.AttributeScope.PRIVATE;
import static com.apptimize.AttributeScope.PUBLIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest {
   /**
    * Filled by both the processed listener and the run listeners, so one list shows their relative
    * order.
    */
   private final List<String> calls = new ArrayList<String>();
   private final Apptimize.OnExperimentsProcessedListener processed = new Apptimize.OnExperimentsProcessedListener() {
      @Override
      public void onExperimentsProcessed() {
         calls.add("processed");
      }
   };

   @After
   public void tearDown() {
      TestSdk.reset();
   }

   private static void setup() {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
   }

   /**
    * Takes alternating key/value pairs; map() gives an empty map, and an odd count would run past
    * the end of the array.
    */
   private static Map<String, Object> map(Object... kv) {
      Map<String, Object> m = new HashMap<String, Object>();
      for (int i = 0; i < kv.length; i += 2) {
         m.put((String) kv[i], kv[i + 1]);
      }
      return m;
   }

   private static Map<String, Object> attributes(AttributeScope scope) {
      return Apptimize.runtime.getScopedAttributes(scope);
   }

   /**
    * A new store over the same database and context, so it sees only what was written.
    */
   private static AttributeStore newStore() {
      return new AttributeStore(Database.lazyProvider(RuntimeEnvironment.getApplication(), DatabaseType.MAIN,
            ThreadPools.sharedExecutor), Apptimize.sdkContext);
   }

   @Test
   public void setUserAttributeIsReadBackReplacedAndCleared() {
      setup();
      Apptimize.setUserAttribute("a", "x");
      Apptimize.setUserAttribute("n", 1);
      assertEquals(map("a", "x", "n", 1), attributes(PUBLIC));
      Apptimize.setUserAttribute("a", "y");
      Apptimize.clearUserAttribute("n");
      assertEquals(map("a", "y"), attributes(PUBLIC));
   }

   /** Attributes set before setup are stored in both scopes, the private ones also when public ones changed. */
   @Test
   public void attributesSetBeforeSetupAreStoredInBothScopes() {
      // No runtime exists yet, so this attribute is held as pending until start.
      Apptimize.setUserAttribute("a", "x");
      Apptimize.pendingPrivateAttributes.put("d", 1);
      // start is used instead of setup so the pending attributes are not reset away.
      TestSdk.start(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      assertEquals(map("a", "x"), newStore().get(PUBLIC));
      assertEquals(map("d", 1), newStore().get(PRIVATE));
   }

   @Test
   public void scopedAttributesAreSetAndClearedPerScope() {
      setup();
      Apptimize.runtime.setScopedAttributes(PRIVATE, map("d", true, "e", "z"));
      // A single-key update changes d and keeps e.
      Apptimize.runtime.setScopedAttribute(PRIVATE, "d", false);
      Apptimize.setUserAttribute("a", "x");
      // Clearing user attributes empties only the public scope; private values survive.
      Apptimize.clearAllUserAttributes();
      assertEquals(map(), attributes(PUBLIC));
      assertEquals(map("d", false, "e", "z"), attributes(PRIVATE));
      Apptimize.runtime.clearScopedAttributes(PRIVATE);
      assertEquals(map(), attributes(PRIVATE));
   }

   @Test
   public void attributesAreStoredInTheDatabase() {
      setup();
      Apptimize.setUserAttribute("a", "x");
      Apptimize.runtime.setScopedAttribute(PRIVATE, "d", 2.5);
      assertEquals(map("a", "x"), newStore().get(PUBLIC));
      assertEquals(map("d", 2.5), newStore().get(PRIVATE));
      Apptimize.clearAllUserAttributes();
      assertEquals(map(), newStore().get(PUBLIC));
   }

   @Test
   public void updateReportsWhetherTheScopeChanged() {
      AttributeStore store = newStore();
      // The first update adds three keys, so it reports a change.
      assertTrue(store.update(PUBLIC, map("s", "1", "n", 2.0, "b", true)));
      // Equal strings count as unchanged, and keys left out are not removed, so n stays.
      assertFalse(store.update(PUBLIC, map("s", new String("1"), "b", true)));
      // Null for an absent key, or an empty map, changes nothing.
      assertFalse(store.update(PUBLIC, map("gone", null)));
      assertFalse(store.update(PUBLIC, map()));
      // The int 1 replacing the string "1" is a change, so the value's type matters; the private
      // scope is tracked separately.
      assertTrue(store.update(PUBLIC, map("s", 1, "b", true)));
      assertTrue(store.update(PRIVATE, map("s", 1)));
      // A null value removes b, leaving {s=1, n=2.0}.
      assertTrue(store.update(PUBLIC, map("b", null)));
      assertEquals(map("s", 1, "n", 2.0), store.get(PUBLIC));
      // reloaded, 2.0 reads 2: setting 2.0 again is no change
      assertFalse(newStore().update(PUBLIC, map("n", 2.0, "s", 1)));
   }

   @Test
   public void readsComeFromTheCurrentState() {
      // Before setup, getTestInfo returns null rather than an empty map.
      assertNull(Apptimize.getTestInfo());
      setup();
      // no configuration is held: no user id, no test, no entry
      assertNull(Apptimize.getUserId());
      assertEquals(Collections.emptyMap(), Apptimize.getTestInfo());
      assertEquals(Collections.emptyMap(), Apptimize.runtime.getEntriesById());
   }

   @Test
   public void processedListenersAreCalledAfterARefresh() {
      setup();
      Apptimize.addOnExperimentsProcessedListener(processed);
      // clearForced triggers a refresh that calls the processed listener once; after removal, the
      // second refresh adds nothing.
      Apptimize.runtime.getSessionManager().clearForced();
      Apptimize.removeOnExperimentsProcessedListener(processed);
      Apptimize.runtime.getSessionManager().clearForced();
      assertEquals(Collections.singletonList("processed"), calls);
   }

   private Apptimize.OnExperimentRunListener runListener(final String name) {
      return new Apptimize.OnExperimentRunListener() {
         @Override
         public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
            calls.add(name + ":" + experimentName + "/" + variantName + "/" + firstRun);
         }
      };
   }

   private static void reportRun() {
      // what SessionManager posts when a variant runs (reaching it needs a configuration, which the "" keys forbid)
      ExperimentRecord variant = new ExperimentRecord(5, "v", 4, "e", 1, -1, null,
            Collections.<Value>emptyList(), Collections.<ActiveExperiment>emptyList());
      // Run directly on the test thread, so the run listener is called before this returns.
      new RunNotifyTask(Apptimize.runtime.getSessionManager(), variant, true).run();
   }

   @Test
   public void runListenerIsCalledWhenARunIsReported() {
      setup();
      Apptimize.setOnExperimentRunListener(runListener("l"));
      reportRun();
      assertEquals(Collections.singletonList("l:e/v/true"), calls);
   }

   @Test
   public void whatIsSetBeforeSetupReachesTheSession() {
      // Cleared first so that only what this test sets before setup is pending.
      TestSdk.reset();
      Apptimize.setUserAttribute("a", "x");
      Apptimize.setOnExperimentRunListener(runListener("l"));
      Apptimize.addOnExperimentsProcessedListener(processed);
      // as TestSdk.setup, without its reset
      Apptimize.sdkContext = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
      Apptimize.logMonitor = new ConfigCache(TestSdk.hostApp(Activity.class), Apptimize.sdkContext, false, true);
      Apptimize.logMonitor.setPaused(false);
      Apptimize.setup(RuntimeEnvironment.getApplication(), TestSdk.APP_KEY,
            new ApptimizeOptions().setDeveloperModeDisabled(true));
      assertEquals(map("a", "x"), attributes(PUBLIC));
      reportRun();
      // The processed listener fires during setup, before the run is reported.
      assertEquals(java.util.Arrays.asList("processed", "l:e/v/true"), calls);
   }
}
