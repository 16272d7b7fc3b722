/*
 * Walks the launch screens under Robolectric: WelcomeActivity's splash and timed redirect, the
 * DescActivity guide, and IndexActivity's tabs. Shared preferences decide between the first-open
 * guide and a kept splash image. Each next screen is built with Robolectric.buildActivity from the
 * intent the previous one started, so the flow is followed step by step. The second test checks
 * that a destroyed splash leaves no redirect behind.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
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
import org.robolectric.android.controller.ActivityController;

/** Launch: splash, the first-open guide, a cached login, and the splash image kept for the next launch. */
public class LaunchFlowTest extends AppTestBase {

    /** Both launches wait for the splash timer, so no redirect is left pending for a later test. */
    @Test
    public void firstOpenGuideEndsAtLoginThenNextLaunchShowsSplashAndTabs() throws Exception {
        final WelcomeActivity welcome = open(WelcomeActivity.class, null);
        // The "screen_show" flag is set once the splash image has been fetched and kept for the
        // next launch.
        waitUntil("the splash image", () -> prefs().getBoolean("screen_show", false));
        waitUntil("the splash timer", welcome::isFinishing);
        // On first open the splash leads to the guide, not to login.
        Intent next = started(welcome);
        assertEquals(DescActivity.class.getName(), next.getComponent().getClassName());

        DescActivity guide = Robolectric.buildActivity(DescActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager_header);
        // The guide has four pages, so index 3 is the last.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, true);
        settle(pager);
        // Reaching the last page alone must not end the guide.
        assertFalse("the last page stays until swiped past", guide.isFinishing());
        // a swipe past the last page: nothing to settle on
        long down = SystemClock.uptimeMillis();
        // A leftward drag of 260 px in five events, 20 ms apart: one down, three moves and one up.
        int[] xs = {300, 280, 200, 120, 40};
        for (int i = 0; i < xs.length; i++) {
            // The first event is ACTION_DOWN, the last is ACTION_UP, and the ones between are
            // ACTION_MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, xs[i], 200, 0));
        }
        settle(pager);
        assertTrue(guide.isFinishing());
        // The read defaults to true, so the check fails unless the guide actually stored false.
        assertFalse(prefs().getBoolean(Config.FIRST_OPEN, true));
        assertEquals(LoginActivity.class.getName(), started(guide).getComponent().getClassName());

        // next launch, logged in: the fetched 480x800 splash instead of the square launcher icon
        loggedIn(signUp("ann"));
        final WelcomeActivity again = open(WelcomeActivity.class, null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Height above width means the portrait splash, not the square icon; the message shows the
        // size, e.g. "480x800".
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
        waitUntil("the splash timer", again::isFinishing);
        next = started(again);
        // A cached login skips the guide and login and leads to the tab screen.
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());

        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        TabHost tabs = index.getTabHost();
        // The tabs are expected in this order, and each one hosts the matching activity class.
        Class<?>[] screens = {HomeActivity.class, CategoryRequestActivity.class, FriendActivity.class,
                SquareActivity.class, SettingActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tabs.setCurrentTab(i);
            assertEquals(screens[i], index.getLocalActivityManager().getCurrentActivity().getClass());
        }
        // The "pic" tab's intent must carry friend=1; the default of 0 makes a missing extra fail.
        assertEquals(1, index.getLocalActivityManager().getActivity("pic").getIntent().getIntExtra("friend", 0));
    }

    @Test
    public void leavingTheSplashCancelsItsRedirect() throws Exception {
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        splash.get().finish();
        // The splash is finished and destroyed before its timer runs out.
        splash.pause().stop().destroy();
        // After 3.5 seconds of real time, idling runs any delayed redirect that is still queued;
        // none may have started an activity.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** Settles the pager as drawing frames would. */
    private static void settle(ViewPager pager) {
        // Forty rounds of 50 ms, two seconds of looper time, each followed by computeScroll to
        // step the pager's scroller.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
    }

    private static SharedPreferences prefs() {
        // The file is named after the package and opened with mode 0, the private mode.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.welravan.suipai", 0);
    }
}
