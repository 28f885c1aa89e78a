/*
 * A config walker that appends every notification it is shown to the caller's list, in visit
 * order.
 */
package com.apptimize;

import java.util.List;

/** Collects the revision's notifications. */
class NotificationCollector extends ConfigWalker {
   final List<NotificationItem> notifications;
   final ExperimentConfig experimentConfig;

   NotificationCollector(ExperimentConfig experimentConfig, List<NotificationItem> notifications) {
      this.experimentConfig = experimentConfig;
      this.notifications = notifications;
   }

   @Override
   public boolean visit(NotificationItem notification) {
      this.notifications.add(notification);
      // Returning true lets the walk go on, so every notification in the revision is collected.
      return true;
   }
}
