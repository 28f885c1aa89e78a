/*
 * Tests how SyncManager chooses between a stored default state and a stored local state, and how
 * it hands a pending event to its dispatchers. It also tests how Condition, ExperimentConfig and
 * ConfigSnapshot parse, evaluate and compare. setUp gives every test a fresh ReentrantTaskRunner
 * and two lazily opened database sources, MAIN and AUXILIARY. The helpers build EventRecords,
 * recording dispatchers, and a SyncManager wired to both sources. The shared calls list collects,
 * in order, the names the observers and the alternate runnable append, so tests can check the
 * order of delivery. Conditions that fromJson cannot produce are built through Condition's private
 * constructor by reflection.
 */
package com.apptimize;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Experiment configuration, targeting rules and the stored state. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentStateTest {
   /**
    * Shared by every StateStore, the manager and the parsing calls, so each part of a test runs on
    * the same task runner.
    */
   private ReentrantTaskRunner runner;
   /**
    * Written by a StateStore built with false, this source holds the default state the manager
    * falls back to.
    */
   private ObjectSource main;
   /**
    * Written by a StateStore built with true, this source holds the local state a new manager
    * starts from.
    */
   private ObjectSource aux;
   /**
    * Synchronized so that appends stay consistent whatever thread the manager calls back on; tests
    * compare it with an expected sequence and clear it between phases.
    */
   private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

   @Before
   public void setUp() {
      Application app = RuntimeEnvironment.getApplication();
      runner = new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry());
      main = Database.lazyProvider(app, DatabaseType.MAIN, ThreadPools.sharedExecutor);
      aux = Database.lazyProvider(app, DatabaseType.AUXILIARY, ThreadPools.sharedExecutor);
   }

   /**
    * The varargs become the forced-id set, so event("local") carries an empty set and
    * event("default", 7L) carries {7}; the other fields are fixed, so events differ only by name
    * and forced ids.
    */
   private static EventRecord event(String name, Long... forced) {
      return new EventRecord("device", name, null, 1L, null, new HashSet<Long>(Arrays.asList(forced)), 2L);
   }

   /**
    * Each observer records its name and then always calls next; without next.run() the chain would
    * stop, and neither the later observer nor the alternate would be reached.
    */
   private Dispatcher observer(final String name) {
      return new Dispatcher() {
         public void dispatch(StateContent revision, Runnable next) {
            calls.add(name);
            next.run();
         }

         public void dispatchLater(StateContent revision, Runnable next) {
            calls.add(name + " later");
            next.run();
         }
      };
   }

   /**
    * Observers are passed as a then b, which is why the expected delivery order is "a", "b"; the
    * manager's own StateStore writes to the MAIN source.
    */
   private SyncManager manager() {
      return new SyncManager(new StateStore(main, runner, false), main, aux,
            Arrays.asList(observer("a"), observer("b")), null, null, null, "key", "device", runner, null);
   }

   /**
    * Appends "alternate" so a test can see whether it ran and where it falls relative to the
    * observers.
    */
   private Runnable alternate() {
      return new Runnable() {
         public void run() {
            calls.add("alternate");
         }
      };
   }

   /** A manager starts from the state a previous instance stored, and goes back to the default one. */
   @Test
   public void startsFromTheStoredStateAndRevertsToTheDefault() {
      // The default carries forced id 7 and the local event carries none, so the forced ids read
      // later tell which state is current.
      new StateStore(main, runner, false).setEvent(event("default", 7L));
      new StateStore(aux, runner, true).setEvent(event("local"));
      SyncManager manager = manager();
      assertEquals("local", manager.getCurrentEvent().getEventName());
      assertTrue(manager.isUsingLocalState());
      // A null response is enough to drop the local state; reading {7} afterwards shows the
      // default event is now current.
      manager.applyServerResponse(null);
      assertFalse(manager.isUsingLocalState());
      assertEquals(Collections.singleton(7L), manager.getCurrentEvent().getForcedIds());
   }

   /** Without a pending event the alternate runs alone; with one, the observers get it in turn, then the stored
    *  snapshot is read, the listeners refreshed and the alternate run. */
   @Test
   public void processesThePendingEvent() throws Exception {
      SyncManager manager = manager();
      // With nothing pending, neither observer is called and only the alternate runs.
      manager.processPendingEvent(null, null, null, alternate());
      assertEquals(Arrays.asList("alternate"), calls);
      calls.clear();

      // A snapshot with id 5 is stored in MAIN beforehand, so getSnapshotIds returning {5} later
      // proves the stored snapshot was read back.
      SnapshotLoader.save(main.get(), new StateSnapshot(event("snap"), new HashMap<String, ExperimentValue>(),
            new HashMap<String, ExperimentValue>(), new HashMap<String, Long>(), Collections.singleton(5L),
            new HashSet<String>(), new ArrayList<ActiveExperiment>()));
      // Setting an event on the current state is what makes an event pending for the next call.
      manager.currentState.setEvent(event("pending"));
      // onComplete may fire after processPendingEvent returns, so the test waits on a latch, for
      // at most two seconds, instead of checking at once.
      final CountDownLatch refreshed = new CountDownLatch(1);
      manager.addListener(new StateListener() {
         public void onResultsChanged(boolean usingLocalState, EventBatch results) {
         }

         public void onComplete() {
            refreshed.countDown();
         }
      });
      manager.processPendingEvent(null, null, null, alternate());
      assertEquals(Arrays.asList("a", "b", "alternate"), calls);
      assertEquals(Collections.singleton(5L), manager.getSnapshotIds());
      assertTrue(refreshed.await(2, TimeUnit.SECONDS));
   }

   /** Reverting: a response that fails its checks leaves the state (a JSONException is reported, a
    *  MissingValueException goes on to the caller); the second flush failure in a row goes back to the default. */
   @Test
   public void revertsOnlyWhenItShould() throws Exception {
      new StateStore(main, runner, false).setEvent(event("default"));
      new StateStore(aux, runner, true).setEvent(event("local"));
      final SyncManager manager = manager();
      final Map<Object, Object> response = new HashMap<Object, Object>();
      response.put("", 4); // the version check passes, the label list (same key) is no list
      manager.applyServerResponse(response);
      // TaskExecutor's private list of pending reports is read by reflection; one entry after the
      // first response shows the JSONException was reported rather than thrown.
      Field reports = TaskExecutor.class.getDeclaredField("pending");
      reports.setAccessible(true);
      assertEquals(1, ((List<?>) reports.get(runner.getStore())).size());
      // With 5, parsing gets further and fails with a MissingValueException that escapes
      // applyServerResponse; the same 4/5 split appears for ExperimentConfig below.
      response.put("", 5);
      assertThrows(MissingValueException.class, () -> manager.applyServerResponse(response));
      // One failed flush leaves the local state in place.
      manager.maybeFlush();
      assertTrue(manager.isUsingLocalState());
      // The second failure in a row switches the manager to the default event.
      manager.maybeFlush();
      assertEquals("default", manager.getCurrentEvent().getEventName());
   }

   /** With every key reading "", a condition parses only without values (and then cannot decide), and a config
    *  never parses: each check throws what it throws. */
   @Test
   public void parsesWhatTheHiddenKeysAllow() throws Exception {
      // An empty object parses; the resulting condition has no value, so evaluate returns null,
      // meaning undecided, rather than true or false.
      Condition condition = Condition.fromJson(new JSONObject(), runner);
      assertNull(condition.evaluate(snapshot()));
      assertEquals("{\"\":\"\"}", condition.toJson().toString());
      // not matching, it is reported with the value it has: none
      assertEquals("[{\"\":\"\"}]", Condition.toJsonArrayWithValues(
            Condition.filterNotMatching(Collections.singletonList(condition), snapshot()), snapshot()).toString());
      // A condition carrying a value fails to parse; for ExperimentConfig an empty object or 4
      // gives a JSONException while 5 gives a MissingValueException.
      assertThrows(JSONException.class, () -> Condition.fromJson(new JSONObject("{\"\":\"x\"}"), runner));
      assertThrows(JSONException.class, () -> ExperimentConfig.fromJson(new JSONObject(), runner));
      assertThrows(MissingValueException.class, () -> ExperimentConfig.fromJson(new JSONObject("{\"\":5}"), runner));
      assertThrows(JSONException.class, () -> ExperimentConfig.fromJson(new JSONObject("{\"\":4}"), runner));
   }

   /** Snapshots are equal when all they hold is, groups included, and equal ones hash alike. */
   @Test
   public void snapshotsCompareByAllTheyHold() {
      ConfigSnapshot s = snapshot();
      // A copy made with the same version must be equal, and the HashSet lookup checks that
      // hashCode agrees with equals.
      ConfigSnapshot copy = s.withVersion(s.getVersion());
      assertEquals(s, copy);
      assertTrue(new HashSet<ConfigSnapshot>(Collections.singleton(s)).contains(copy));
      // Replacing only the groups with an empty map breaks equality, so groups take part in the
      // comparison.
      assertFalse(s.equals(s.withGroups(new HashMap<String, Set<String>>())));
   }

   /**
    * Builds a fixed snapshot: values age=30 and name="Bob", device attributes k="v" and n=null,
    * one session map {a=1, b=2}, group g={y}, and on=true in the fourth argument.
    */
   private static ConfigSnapshot snapshot() {
      Map<String, Object> values = new HashMap<String, Object>();
      values.put("age", 30);
      values.put("name", "Bob");
      final Map<String, Object> device = new HashMap<String, Object>();
      device.put("k", "v");
      // n is present with a null value, so hasKey("n") is true while its value is null;
      // ATTRIBUTE_IS_NULL relies on that difference.
      device.put("n", null);
      Map<String, Object> session = new HashMap<String, Object>();
      session.put("a", 1);
      session.put("b", 2);
      Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
      groups.put("g", Collections.singleton("y"));
      // The lookup answers hasKey, getValue and getAttributes from the same device map, so the
      // attribute operators see exactly k and n.
      AttributeLookup lookup = new AttributeLookup() {
         public boolean hasKey(String key) {
            return device.containsKey(key);
         }

         public Object getValue(String key) {
            return device.get(key);
         }

         public Map<String, Object> getAttributes() {
            return device;
         }
      };
      return new ConfigSnapshot(lookup, values, new HashMap<String, Object>(), Collections.singletonMap("on", true),
            Collections.singletonList(session), groups, SdkParameters.EMPTY, 1);
   }

   /** A condition of the operator's family, as fromJson would build it if the keys could carry it. */
   private static Condition rule(Operator operator, ValueProvider provider, Object value) throws Exception {
      // Condition.typeFor picks the value type from the operator, so each family gets the type it
      // expects; the runner is passed as null.
      Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class,
            ValueProvider.class, Operator.class, Object.class, ReentrantTaskRunner.class);
      constructor.setAccessible(true);
      return constructor.newInstance(Condition.typeFor(operator), provider, operator, value, null);
   }

   private static Condition name(Operator operator, Object value) throws Exception {
      // A null value switches the provider to the absent "missing" attribute, which makes the
      // condition evaluate to null; the compound cases use this as their unknown operand.
      return rule(operator, new StringProvider(value == null ? "missing" : "name"), value);
   }

   @Test
   public void evaluatesEachOperatorFamily() throws Exception {
      ConfigSnapshot s = snapshot();
      // scalar
      assertEquals(true, rule(Operator.GREATER_THAN, new NumberProvider("age"), 18).evaluate(s));
      // The string "18" is compared as a number: 30 <= 18 gives false.
      assertEquals(false, rule(Operator.LESS_THAN_OR_EQUAL, new NumberProvider("age"), "18").evaluate(s));
      // "BOB" equals "Bob" gives true, so string equality ignores case.
      assertEquals(true, name(Operator.EQUALS, "BOB").evaluate(s));
      // An attribute absent from the snapshot gives null, not false.
      assertNull(rule(Operator.EQUALS, new StringProvider("missing"), "x").evaluate(s));
      assertEquals(true, rule(Operator.IS_TRUE, new BooleanProvider("on"), null).evaluate(s));
      // regex
      assertEquals(true, name(Operator.MATCHES, "b.b").evaluate(s));
      assertEquals(false, name(Operator.NOT_MATCHES, "b.b").evaluate(s));
      // An invalid pattern gives null rather than throwing.
      assertNull(name(Operator.MATCHES, "(").evaluate(s));
      // list
      assertEquals(true, rule(Operator.IN, new NumberProvider("age"), Arrays.asList(1, "30")).evaluate(s));
      assertEquals(true, rule(Operator.NOT_IN, new NumberProvider("age"), Arrays.asList(1, 2)).evaluate(s));
      // With no match and a null element in the list, the answer is null instead of false.
      assertNull(rule(Operator.IN, new NumberProvider("age"), Arrays.asList(1, null)).evaluate(s));
      // set
      ValueProvider group = new ValueProvider("g") {
         protected Object resolve(ConfigSnapshot snapshot) {
            return snapshot.getGroups().get(name);
         }

         protected void toJson(JSONObject json) {
         }

         public void reportMissing() {
         }
      };
      // {x, y} shares y with g's {y}, giving true; {x} shares nothing, giving false.
      assertEquals(true, rule(Operator.INTERSECTS, group, new HashSet<String>(Arrays.asList("x", "y"))).evaluate(s));
      assertEquals(false, rule(Operator.INTERSECTS, group, Collections.singleton("x")).evaluate(s));
      ConfigSnapshot noGroups = s.withGroups(new HashMap<String, Set<String>>());
      // Looked up as a device attribute, "g" is absent, so INTERSECTS gives null.
      assertNull(rule(Operator.INTERSECTS, new LookupAttribute("g"), Collections.singleton("y")).evaluate(noGroups));
      // map
      assertEquals(true, rule(Operator.MATCHES_MAP, new ListProvider("s", null), Collections.singletonMap("a", 1)).evaluate(s));
      assertEquals(false, rule(Operator.MATCHES_MAP, new ListProvider("s", null), Collections.singletonMap("a", 2)).evaluate(s));
      // compound
      Condition yes = name(Operator.EQUALS, "bob"), no = name(Operator.EQUALS, "al"), unknown = name(Operator.EQUALS, null);
      // Three-valued logic: true AND unknown is unknown, false AND unknown is false, unknown OR
      // true is true, false OR unknown is unknown.
      assertNull(rule(Operator.AND, null, Arrays.asList(yes, unknown)).evaluate(s));
      assertEquals(false, rule(Operator.AND, null, Arrays.asList(no, unknown)).evaluate(s));
      assertEquals(true, rule(Operator.OR, null, Arrays.asList(unknown, yes)).evaluate(s));
      assertNull(rule(Operator.OR, null, Arrays.asList(no, unknown)).evaluate(s));
      // NOT takes exactly one operand; given two it gives null. IS_NULL is true for the unknown
      // condition and IS_NOT_NULL is true for a decided false.
      assertEquals(true, rule(Operator.NOT, null, Arrays.asList(no)).evaluate(s));
      assertNull(rule(Operator.NOT, null, Arrays.asList(yes, no)).evaluate(s));
      assertEquals(true, rule(Operator.IS_NULL, null, Arrays.asList(unknown)).evaluate(s));
      assertEquals(true, rule(Operator.IS_NOT_NULL, null, Arrays.asList(no)).evaluate(s));
      // A compound condition serializes its children as a JSON array under its key.
      assertEquals("{\"\":[{\"\":\"bob\"}]}", rule(Operator.AND, null, Arrays.asList(yes)).toJson().toString());
      // attribute
      assertEquals(true, rule(Operator.ATTRIBUTE_EXISTS, null, "k").evaluate(s));
      assertEquals(false, rule(Operator.ATTRIBUTE_MISSING, null, "k").evaluate(s));
      assertEquals(true, rule(Operator.ATTRIBUTE_IS_NULL, null, "n").evaluate(s));
      assertEquals(true, rule(Operator.ATTRIBUTE_IS_NOT_NULL, null, "k").evaluate(s));
      assertEquals(false, rule(Operator.ATTRIBUTE_EXISTS, null, null).evaluate(s));
      assertEquals(false, rule(Operator.VALID_OPERATOR, null, "x").evaluate(s));
   }
}
