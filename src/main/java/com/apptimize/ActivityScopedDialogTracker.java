/*
 * Keeps a volatile flag that any thread can read. The constructor registers a
 * DialogDismissListener with the session manager and hands it this tracker.
 */
package com.apptimize;

/**
 * Whether the SDK's dialog shows over the current activity; the dialog's dismissal clears it.
 */
final class ActivityScopedDialogTracker {
   volatile boolean dialogVisible;

   ActivityScopedDialogTracker(SessionManager sessionManager) {
      sessionManager.addListener(new DialogDismissListener(this));
   }

   void setDialogVisible(boolean visible) {
      this.dialogVisible = visible;
   }
}
