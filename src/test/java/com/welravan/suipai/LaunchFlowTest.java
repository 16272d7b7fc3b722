package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TabHost;

import com.welravan.suipai.config.Config;
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.ui.home.CategoryRequestActivity;
import com.welravan.suipai.ui.home.HomeActivity;
import com.welravan.suipai.ui.setting.SettingActivity;
import com.welravan.suipai.ui.social.FriendActivity;
import com.welravan.suipai.ui.square.SquareActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launch: splash, the first-open guide, a cached login, and the splash image kept for the next launch. */
public class LaunchFlowTest extends AppTestBase {

    /** Both launches wait for the splash timer, so no redirect is left pending for a later test. */
    @Test
    public void firstOpenGuideEndsAtLoginThenNextLaunchShowsSplashAndTabs() throws Exception {
        final WelcomeActivity welcome = open(WelcomeActivity.class, null);
        waitUntil("the splash image", () -> prefs().getBoolean("screen_show", false));
        waitUntil("the splash timer", welcome::isFinishing);
        Intent next = started(welcome);
        assertEquals(DescActivity.class.getName(), next.getComponent().getClassName());

        DescActivity guide = Robolectric.buildActivity(DescActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager_header);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, true);
        assertFalse("still scrolling", guide.isFinishing());
        // settle the pager as drawing frames would
        for (int i = 0; i < 40 && !guide.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
        assertTrue(guide.isFinishing());
        assertFalse(prefs().getBoolean(Config.FIRST_OPEN, true));
        assertEquals(LoginActivity.class.getName(), started(guide).getComponent().getClassName());

        // next launch, logged in: the fetched 480x800 splash instead of the square launcher icon
        loggedIn(signUp("ann"));
        final WelcomeActivity again = open(WelcomeActivity.class, null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
        waitUntil("the splash timer", again::isFinishing);
        next = started(again);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());

        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        TabHost tabs = index.getTabHost();
        Class<?>[] screens = {HomeActivity.class, CategoryRequestActivity.class, FriendActivity.class,
                SquareActivity.class, SettingActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tabs.setCurrentTab(i);
            assertEquals(screens[i], index.getLocalActivityManager().getCurrentActivity().getClass());
        }
        assertEquals(1, index.getLocalActivityManager().getActivity("pic").getIntent().getIntExtra("friend", 0));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.welravan.suipai", 0);
    }
}
