/*
 * Carries one test's enrollment as a snapshot whose constructor only stores its arguments. The
 * getters box the primitive fields, so getTestId, getEnrolledVariantId, getCycle and
 * getCurrentPhase never return null. getParticipationPhase returns whatever Integer was passed,
 * null included.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the user is enrolled in for one test: the test and variant, when the test started and when the user was
 * enrolled, whether the user has participated, and the test's cycle and phase.
 */
public final class ApptimizeTestInfo {
   private final String testName;
   private final long testId;
   private final String enrolledVariantName;
   private final long enrolledVariantId;
   private final Date testStartedDate;
   private final Date testEnrolledDate;
   /**
    * Reported by userHasParticipated. participationPhase is a separate field, and it can be null
    * whatever this flag says.
    */
   private final boolean participated;
   private final int cycle;
   private final int currentPhase;
   private final Integer participationPhase;

   ApptimizeTestInfo(String testName, long testId, String enrolledVariantName, long enrolledVariantId,
         Date testStartedDate, Date testEnrolledDate, boolean participated, int cycle, int currentPhase,
         Integer participationPhase) {
      this.testName = testName;
      this.testId = testId;
      this.enrolledVariantName = enrolledVariantName;
      this.enrolledVariantId = enrolledVariantId;
      this.testStartedDate = testStartedDate;
      this.testEnrolledDate = testEnrolledDate;
      this.participated = participated;
      this.cycle = cycle;
      this.currentPhase = currentPhase;
      this.participationPhase = participationPhase;
   }

   public String getTestName() {
      return testName;
   }

   public Long getTestId() {
      return testId;
   }

   public String getEnrolledVariantName() {
      return enrolledVariantName;
   }

   public Long getEnrolledVariantId() {
      return enrolledVariantId;
   }

   public Date getTestStartedDate() {
      // The Date objects are handed out as stored, not copied, so changing one also changes this
      // info.
      return testStartedDate;
   }

   public Date getTestEnrolledDate() {
      return testEnrolledDate;
   }

   public boolean userHasParticipated() {
      return participated;
   }

   public Integer getCycle() {
      return cycle;
   }

   public Integer getCurrentPhase() {
      return currentPhase;
   }

   public Integer getParticipationPhase() {
      return participationPhase;
   }

   @Override
   public String toString() {
      // Prints only the test and variant names, as in checkout/blue.
      return testName + "/" + enrolledVariantName;
   }
}
