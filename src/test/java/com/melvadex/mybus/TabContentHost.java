/*
 * Replaces Robolectric's handling of tab screens so that real tab code runs and each tab's
 * activity is started and moved through its lifecycle. The three empty shadows let TabActivity,
 * TabHost and TabSpec run unchanged. ChildActivities keeps one controller and one lifecycle state
 * for each tab id. It tracks the current tab and whether the group is resumed. startActivity
 * creates a child once, pauses the tab it replaces, and resumes the new tab only while the group
 * is resumed. dispatchResume and dispatchPause resume or pause the current child.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Test host for tab screens. Robolectric's own TabActivity/TabHost shadows never start a tab's
 * activity, and its ActivityThread cannot start embedded activities. With these shadows
 * (@Config(shadows = {TabContentHost.RealTabActivity.class, TabContentHost.RealTabHost.class,
 * TabContentHost.RealTabSpec.class, TabContentHost.ChildActivities.class})) TabActivity, TabHost and
 * TabSpec run their real code, and the group's LocalActivityManager starts each tab's activity
 * through an ActivityController, embedded under the group (getParent(), the embedded id that
 * routes results) and following the group's resume and pause.
 */
public final class TabContentHost {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    /**
     * This shadow is likewise empty, so TabHost's real code runs.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class ChildActivities {
        /**
         * This is the manager being shadowed; its mParent field holds the group activity.
         */
        @RealObject
        private LocalActivityManager real;
        /**
         * One controller is kept for each tab id and is reused when that tab is shown again.
         */
        private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
        /**
         * CREATED means the child has only been created, RUNNING means it is resumed, and STOPPED
         * means it has been paused and stopped.
         */
        private static final int CREATED = 0;
        private static final int RUNNING = 1;
        private static final int STOPPED = 2;
        private final Map<String, Integer> state = new HashMap<>();
        private String current;
        /**
         * This flag is true between dispatchResume and dispatchPause, and children are resumed
         * only while it is true.
         */
        private boolean groupResumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> child = children.get(id);
            if (child == null) {
                // The child's class comes from the intent's component, so the intent must name
                // one.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                child = Robolectric.buildActivity(type, intent);
                // The parent and the embedded id are set before create(), so the child's onCreate
                // already sees them.
                Activity group = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(Activity.class, child.get(), "mParent", group);
                ((ShadowActivity) Shadow.extract(child.get())).setParent(group);
                ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID", id);
                child.create();
                children.put(id, child);
                state.put(id, CREATED);
            }
            // Switching tabs while the group is resumed stops the old tab: with "a" running,
            // startActivity("b") leaves a STOPPED and b RUNNING. Choosing the same id again pauses
            // nothing.
            if (current != null && !current.equals(id) && groupResumed) {
                pause(current);
            }
            current = id;
            // While the group is paused, the child stays CREATED or STOPPED until dispatchResume
            // runs.
            if (groupResumed) {
                resume(id);
            }
            // The caller takes the tab's content from this window.
            return child.get().getWindow();
        }

        private void resume(String id) {
            ActivityController<? extends Activity> child = children.get(id);
            int state = this.state.get(id);
            // A RUNNING child gets no lifecycle calls, so resuming it twice has no effect.
            if (state == CREATED) {
                child.start().postCreate(null).resume();
            } else if (state == STOPPED) {
                child.restart().resume();
            }
            this.state.put(id, RUNNING);
        }

        private void pause(String id) {
            // Only a running child is paused, so dispatchPause after a tab switch does not pause
            // the stopped tab again.
            if (state.get(id) == RUNNING) {
                children.get(id).pause().stop();
                state.put(id, STOPPED);
            }
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // This returns null until a tab has been started.
            return current == null ? null : children.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> child = children.get(id);
            return child == null ? null : child.get();
        }

        /**
         * Children are created in startActivity, and the saved state is ignored.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected void dispatchResume() {
            groupResumed = true;
            if (current != null) {
                resume(current);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            groupResumed = false;
            if (current != null) {
                pause(current);
            }
        }

        /**
         * Children are already stopped by dispatchPause and are never destroyed here.
         */
        @Implementation
        protected void dispatchStop() {
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // No child state is saved, so a recreated group starts its tabs fresh.
            return null;
        }
    }

    private TabContentHost() {
    }
}
