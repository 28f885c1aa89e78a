/*
 * Tests how a string variable gets its value: it returns the stored experiment value when the
 * stored type matches, and otherwise its declared default. A stored value of another type also
 * raises one internal tracking event. Declaring a variable registers it with its default. Each
 * test builds SDK state through CodeBlockTest.setupWithStore or TestSdk.setup, and tearDown resets
 * that state so it does not carry into the next test.
 */
package com.apptimize;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VariableTest {
   @After
   public void tearDown() {
      TestSdk.reset();
   }

   /**
    * Declares "color" with default "red", then passes a one-entry map keyed by
    * VariableUtils.getFullName(color), so the lookup in value() can only match that entry.
    */
   private static ApptimizeVar<String> setupWithColor(ExperimentValue stored) throws Exception {
      ApptimizeVar<String> color = ApptimizeVar.createString("color", "red");
      CodeBlockTest.setupWithStore(Map.of(VariableUtils.getFullName(color), stored));
      return color;
   }

   @Test
   public void storedValueIsReturned() throws Exception {
      ApptimizeVar<String> color = setupWithColor(new ExperimentValue("color", ApptimizeVar.TYPE_STRING, false, "blue"));
      assertEquals("blue", color.value());
   }

   @Test
   public void noStoredValueGivesDefault() throws Exception {
      CodeBlockTest.setupWithStore(Map.of());
      assertEquals("red", ApptimizeVar.createString("color", "red").value());
   }

   @Test
   public void otherTypeGivesDefaultAndReportsMismatch() throws Exception {
      // The stored entry is tagged TYPE_INTEGER with the value 5, so it cannot serve a String
      // variable and value() must fall back to "red".
      ApptimizeVar<String> color = setupWithColor(new ExperimentValue("color", ApptimizeVar.TYPE_INTEGER, false, 5));
      List<String> events = new ArrayList<String>();
      // The listener is added before value() is read so that the mismatch event raised during the
      // read is captured; participation callbacks are ignored.
      Apptimize.runtime.getSessionManager().addTrackingListener(new TrackingListener() {
         public void onParticipated(long experimentId) {
         }

         public void onEvent(String name, EventProperties kind, Map<String, Object> properties) {
            events.add(kind + " " + name);
         }
      });
      assertEquals("red", color.value());
      // Exactly one event is expected, of kind INTERNAL and named after the error code; any extra
      // event fails the list comparison.
      assertEquals(List.of(EventProperties.INTERNAL + " " + ErrorCode.VARIABLE_MISMATCH.name()), events);
   }

   @Test
   public void declaringRegistersTheVariable() {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      ApptimizeVar<String> color = ApptimizeVar.createString("color", "red");
      // Declaring with developer mode disabled is enough: dynamicVars maps the variable to its
      // default, "red".
      assertEquals("red", Apptimize.dynamicVars.get(color));
   }
}
