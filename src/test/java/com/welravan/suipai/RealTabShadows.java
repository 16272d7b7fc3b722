package com.welravan.suipai;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's default ShadowTabActivity / ShadowActivityGroup / ShadowTabHost / ShadowTabSpec
 * fake the tab machinery: getTabHost() returns a detached TabHost and setContent(Intent) only
 * records the Intent, so no child activity is ever created. The empty shadows below replace
 * them so the real framework TabHost code runs. The real LocalActivityManager then calls
 * ActivityThread.startActivityNow(), which does not work under Robolectric (SDK 35), so
 * LocalActivityManager is shadowed to start children with Robolectric's ActivityController.
 *
 * <p>Use: {@code @Config(shadows = {RealTabShadows.RealTabActivity.class,
 * RealTabShadows.RealActivityGroup.class, RealTabShadows.RealTabHost.class,
 * RealTabShadows.RealTabSpec.class, RealTabShadows.RoboLocalActivityManager.class})}
 */
public final class RealTabShadows {
    /**
     * No instances; the class only groups the shadows that must be registered together.
     */
    private RealTabShadows() {}

    /**
     * No overridden methods, so TabActivity's own getTabHost() and content setup run instead of
     * the default fake.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {}

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    /**
     * Empty, so the framework's tab switching and content creation run for real.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    /**
     * No superclass and no methods: every TabSpec call, setContent(Intent) included, reaches the
     * framework.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Implements(LocalActivityManager.class)
    public static class RoboLocalActivityManager {
        @RealObject LocalActivityManager realManager;
        /**
         * Keyed by tab id. A child is created once and reused each time its tab is shown again.
         */
        private final Map<String, ActivityController<? extends Activity>> children =
                new LinkedHashMap<String, ActivityController<? extends Activity>>();
        /**
         * Null until the first startActivity; getCurrentActivity answers null until then.
         */
        private String currentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // A known id returns the existing child's window and ignores the new intent.
            ActivityController<? extends Activity> c = children.get(id);
            if (c == null) {
                try {
                    // The intent must name a component, and the class must extend Activity, or
                    // this call throws.
                    Class<? extends Activity> cls = Class.forName(
                            intent.getComponent().getClassName(), true,
                            realManager.getClass().getClassLoader()).asSubclass(Activity.class);
                    // not visible(): TabHost adds the child's decor view into its own FrameLayout
                    c = Robolectric.buildActivity(cls, intent).create();
                    // so getParent() answers the tab host, as on a device (ShadowActivity keeps the parent)
                    ((ShadowActivity) Shadow.extract(c.get())).setParent(
                            (Activity) ReflectionHelpers.getField(realManager, "mParent"));
                    c.start().postCreate(null).resume();
                } catch (ClassNotFoundException e) {
                    // The overridden method declares no checked exceptions, so a missing class is
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
                // Stored only after the child has resumed, so a failed start leaves no entry and a
                // later call tries again.
                children.put(id, c);
            }
            currentId = id;
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Once set, currentId always has an entry, because it is assigned only after the put
            // or a successful lookup.
            return currentId == null ? null : children.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = children.get(id);
            // An unknown id gives null and starts nothing.
            return c == null ? null : c.get();
        }
    }
}
