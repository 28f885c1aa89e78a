/*
 * Acts as a sample host activity. onCreate sets the SDK up with developer mode off, then makes one
 * call of each common kind: runTest on ButtonTest, a string variable, track, setUserAttribute and
 * getTestInfo. It appends one line per call to results, six lines in all, for ExampleHostApp to
 * print and count.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** A short host app: its onCreate sets the SDK up and calls it as an app does. */
public class ExampleHostActivity extends Activity {
   /** One line per call: what it returned. */
   final List<String> results = new ArrayList<String>();

   /** A code-block test: the SDK runs the enrolled variant's method, else baseline(). */
   public static class ButtonTest extends ApptimizeTest {
      String ran;

      @Override
      public void baseline() {
         ran = "baseline";
      }

      public void variant1() {
         ran = "variant1";
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Apptimize.setup(this, "example-app-key", new ApptimizeOptions().setDeveloperModeDisabled(true));
      results.add("setup: SDK " + Apptimize.getSdkVersion() + ", user id " + Apptimize.getUserId());
      ButtonTest test = new ButtonTest();
      // ButtonTest records which of its methods ran, so the next line reads either baseline or
      // variant1.
      Apptimize.runTest("buttonTest", test);
      results.add("runTest(buttonTest) ran " + test.ran);
      ApptimizeVar<String> color = ApptimizeVar.createString("buttonColor", "blue");
      results.add("ApptimizeVar buttonColor value() = " + color.value());
      Apptimize.track("purchase");
      results.add("track(purchase) done");
      Apptimize.setUserAttribute("plan", "gold");
      results.add("setUserAttribute(plan, gold) done");
      results.add("getTestInfo() = " + Apptimize.getTestInfo());
   }
}
