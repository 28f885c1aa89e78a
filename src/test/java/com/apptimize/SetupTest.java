package com.apptimize;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
   @After
   public void tearDown() {
      TestSdk.reset();
   }

   @Test
   public void setupBuildsTheRuntime() {
      TestSdk.setup(Activity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      assertNotNull(Apptimize.runtime);
   }
}
