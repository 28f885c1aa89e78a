/*
 * Tracks resumed activities and keeps one root component per activity. A resume only schedules
 * work on activityViewTask; handleActivity later passes the activity to activityTracker together
 * with resumeListener, and those collaborators call getRootComponent or getActivityTarget and then
 * setCurrentRoot. The roots map and currentKey are shared state guarded by this object's lock. In
 * this class the node tree only ever receives the current root's node. Changes applied through the
 * core reach the session through SessionSink.
 */
package com.apptimize;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The visual editor's side of the SDK: for each resumed activity it
 * builds the root component and its tracked view tree (or, for an activity that is not enabled, uses a plain
 * target), keeps the current target of applied values, and reports applied changes to the session.
 */
public class ExperienceManager implements ActivityLifecycleListener {

   /** Holds the target that values are currently applied to. */
   static final class TargetHolder {
      /**
       * Written under the holder's lock by setTarget.
       */
      Target target;

      synchronized void setTarget(Target target) {
         this.target = target;
      }
   }

   final TargetHolder targetHolder = new TargetHolder();

   private final ClassLoader classLoader;
   private final Object hookConfig;
   private final ServerSyncManager serverSyncManager;
   private final ReentrantTaskRunner taskRunner;
   private final SessionManager sessionManager;
   private final MainThreadQueue mainThreadQueue;
   private final ImageLoader imageLoader;
   private final boolean explicitEnablingRequired;

   private final ViewFactory viewFactory;
   private final NodeTree nodeTree;
   private final ActivityTracker activityTracker;
   private final ActivityViewTask activityViewTask;
   private final ActivityResumeListener resumeListener;
   private final ActivityScopedDialogTracker dialogTracker;
   private final Map<ActivityKeys, RootNode> roots = new HashMap<ActivityKeys, RootNode>();
   private ActivityKeys currentKey;

   public ExperienceManager(ClassLoader classLoader, Object hookConfig, ServerSyncManager serverSyncManager,
         ReentrantTaskRunner taskRunner, SessionManager sessionManager, MainThreadQueue mainThreadQueue,
         ImageLoader imageLoader, boolean explicitEnablingRequired) {
      this.classLoader = classLoader;
      this.hookConfig = hookConfig;
      this.serverSyncManager = serverSyncManager;
      this.taskRunner = taskRunner;
      this.sessionManager = sessionManager;
      this.mainThreadQueue = mainThreadQueue;
      this.imageLoader = imageLoader;
      this.explicitEnablingRequired = explicitEnablingRequired;
      // The view factory is built first because the node tree below runs on its UI executor; its
      // core reports applied changes through a SessionSink on the same session manager.
      this.viewFactory = new ViewFactory(new Core(new SessionSink(sessionManager)));
      this.nodeTree = new NodeTree(viewFactory.getUiExecutor());
      // The tracker must exist before activityViewTask, which is given it; the tracker and the
      // resume listener both receive this manager before the constructor has finished.
      this.activityTracker = new ActivityTracker(this);
      this.activityViewTask = new ActivityViewTask(activityTracker);
      this.resumeListener = new ActivityResumeListener(this);
      this.dialogTracker = new ActivityScopedDialogTracker(sessionManager);
   }

   /** Applied change ids enrol the user in their experiment; applied names activate it. */
   private static final class SessionSink implements Core.Sink {
      private final SessionManager sessionManager;

      SessionSink(SessionManager sessionManager) {
         this.sessionManager = sessionManager;
      }

      @Override
      public void setLong(Long value) {
         // The id is unboxed, so a null value throws NullPointerException.
         sessionManager.enrollExperiment(value.longValue());
      }

      @Override
      public void setString(String value) {
         sessionManager.activateByName(value);
      }
   }

   /** An activity was resumed: once its window view is laid out, it is handled. */
   @Override
   public void onActivityResumed(Activity activity) {
      // Only schedules work; no root is built and no tree is touched on this call.
      activityViewTask.schedule(activity);
   }

   /** Only resumes matter to the inspector. */
   @Override
   public void onActivityCreated(Activity activity) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
   }

   @Override
   public void onActivityPaused(Activity activity) {
   }

   @Override
   public void onActivityStopped(Activity activity) {
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
   }

   /** The activity's view is ready: the resume work runs for it on the main thread. */
   void handleActivity(Activity activity) {
      // The tracker decides how and when the resume listener runs for this activity.
      activityTracker.runFor(activity, resumeListener);
   }

   /** The activity's root component, built with its view tree on first use. */
   synchronized RootNode getRootComponent(Activity activity) {
      // Roots are looked up by ActivityKeys, so two activity objects share one root if their keys
      // are equal.
      ActivityKeys key = ActivityKeys.of(activity);
      RootNode root = roots.get(key);
      // On the first request for a key, a root is built with a fresh target, the shared view
      // factory and an empty tree state. It stays cached for later calls until setCurrentRoot
      // drops it.
      if (root == null) {
         root = new RootNode(this, activity, imageLoader.createTarget(), viewFactory, TreeState.empty());
         roots.put(key, root);
      }
      return root;
   }

   /** The target of an activity that is not inspected. */
   Target getActivityTarget(Activity activity) {
      // Every call creates a new target; nothing is cached for activities that are not inspected.
      return imageLoader.createTarget();
   }

   boolean isInspected(Activity activity) {
      // When explicit enabling is not required, every activity is inspected; otherwise only those
      // that AppEnvironment reports as explicitly enabled.
      return !explicitEnablingRequired || AppEnvironment.isActivityExplicitlyEnabled(activity);
   }

   /** Makes the root (null for an activity that is not inspected) the current one, and refreshes its tree. */
   synchronized void setCurrentRoot(RootNode root, ActivityKeys key) {
      // The previous root is looked up by the old key before currentKey changes.
      RootNode previous = currentKey == null ? null : roots.get(currentKey);
      // The old node is detached first so the tree holds one root; setting the same root again
      // leaves its node in place.
      if (previous != null && previous != root) {
         nodeTree.remove(previous.node);
      }
      currentKey = key;
      // A null root drops any cached root for the key, so a later getRootComponent builds a fresh
      // one, and the tree is left with no root.
      if (root == null) {
         roots.remove(key);
         return;
      }
      // Stores the root under the key, replacing any root that getRootComponent built, then
      // attaches its node and refreshes it.
      roots.put(key, root);
      nodeTree.add(root.node);
      nodeTree.refresh(root.node);
   }
}
