package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welravan.suipai.config.Config;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.model.UserModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubApiServer;

/**
 * Shared base of the tests: a fresh stub API server per test with Config.API_URL pointed at it,
 * a bounded wait that idles the paused main looper, and setup calls made straight to the server.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {RealTabShadows.RealTabActivity.class,
        RealTabShadows.RealActivityGroup.class, RealTabShadows.RealTabHost.class,
        RealTabShadows.RealTabSpec.class, RealTabShadows.RoboLocalActivityManager.class})
public abstract class AppTestBase {

    protected StubApiServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server, so data from one test never reaches another.
        server = StubApiServer.start(0);
        Config.API_URL = server.apiUrl();
        // WelcomeActivity sets these at launch; screens started directly need them for dialogs
        Config.screenWidth = 480;
        Config.screenHeight = 800;
    }

    @After
    public void stopServer() {
        // This also runs after a test that stopped the server itself.
        server.stop();
    }

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline. A condition that becomes true on the last
        // pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null result counts as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep lets server and worker threads progress between idles.
            Thread.sleep(10);
        }
    }

    /** Setup only: calls the API directly; fails unless errorcode is 0. kv are name, value pairs. */
    protected JSONObject api(String method, Object... kv) throws Exception {
        JSONObject reply = apiRaw(method, kv);
        // The whole reply is the failure message, so the server's error shows in the report.
        assertEquals(reply.toString(), 0, reply.getInt("errorcode"));
        return reply;
    }

    protected JSONObject apiRaw(String method, Object... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        // kv must have an even length; an odd one throws ArrayIndexOutOfBoundsException. Only
        // values are URL-encoded, so names must already be form-safe.
        for (int i = 0; i < kv.length; i += 2) {
            // String.valueOf turns ints into text and null into "null".
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        }
        // The method name is appended directly to apiUrl(), so that URL must end where a method
        // name begins.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.apiUrl() + method).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        // HttpURLConnection throws here on a status of 400 or above, so an HTTP error fails the
        // test before any JSON is parsed.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            body.write(buf, 0, n);
        }
        in.close();
        // The whole body must be one JSON object.
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Setup only: signs a user up on the server and returns it as the app keeps it. */
    protected UserModel signUp(String name) throws Exception {
        JSONObject info = api("ApiAccount.reg", "email", name + "@example.com", "name", name,
                "pwd", "secret", "vpwd", "secret").getJSONObject("info");
        UserModel user = new UserModel();
        user.setUserId(info.getInt("Uid"));
        user.setUserName(info.getString("Name"));
        user.setSign(info.getString("Sign"));
        return user;
    }

    /** Setup: makes the two users friends through the server (b asks, a accepts). */
    protected void befriend(UserModel a, UserModel b) throws Exception {
        // The request must exist before it can be passed, so these two calls cannot swap order.
        api("ApiUser.addFriendRequest", "uid", b.getUserId(), "sign", b.getSign(), "userid", a.getUserId());
        api("ApiUser.passFriendRequest", "uid", a.getUserId(), "sign", a.getSign(), "userid", b.getUserId());
    }

    /** Setup: posts a topic (multipart, files pic[]) and returns its id. */
    protected int addTopic(UserModel user, String content, File... pics) throws Exception {
        RequestParams params = new RequestParams();
        params.put("uid", user.getUserId());
        params.put("sign", user.getSign());
        params.put("tagid", 5);
        params.put("title", "随拍");
        params.put("content", content);
        for (File pic : pics) {
            // Every file goes under the same key pic[], so the server receives them as one array.
            params.addFileBySingleKey("pic[]", pic);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.apiUrl() + "ApiTopic.add").openConnection();
        conn.setDoOutput(true);
        // This boundary must match the one given to writeMultipart below.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=topicTestBoundary");
        try (OutputStream out = conn.getOutputStream()) {
            params.writeMultipart(out, "topicTestBoundary");
        }
        JSONObject reply = new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals(reply.toString(), 0, reply.getInt("errorcode"));
        // This returns the id of the first entry in the user's list. It is the new topic only if
        // that list puts the newest first.
        return topics(user).getJSONObject(0).getInt("Id");
    }

    protected JSONArray topics(UserModel user) throws Exception {
        return api("ApiTopic.getList", "uid", user.getUserId(), "sign", user.getSign(), "offset", 0, "limit", 10)
                .getJSONArray("list");
    }

    /** Logs the user in as LoginActivity leaves it: in the cache and on the application. */
    protected static void loggedIn(UserModel user) {
        // Both places are set, so a screen reading either one sees the same user.
        app().getACache().put("cache_user_key", user);
        app().setUserModel(user);
    }

    /** Starts a screen the way the app does (created, started, resumed, visible). */
    protected static <T extends Activity> T open(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static IApplication app() {
        return (IApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The items of the menu (QuickAction) shown last. */
    protected static ViewGroup menu() {
        // This fails with a NullPointerException if no popup has been shown. The items sit in the
        // first child of the popup's scroller.
        ViewGroup scroller = (ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        return (ViewGroup) scroller.getChildAt(0);
    }

    /** The item of that title in the menu shown last, or fails. */
    protected static View menuItem(String title) {
        ViewGroup items = menu();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // Each item must hold a TextView with id R.id.item.
            if (title.equals(((TextView) item.findViewById(R.id.item)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the filter button and picks an item of its menu. */
    protected static void filter(Activity a, String title) {
        a.findViewById(R.id.filter_btn).performClick();
        menuItem(title).performClick();
    }

    /** The next activity the given one started, or fails. */
    protected static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            fail(activity.getClass().getSimpleName() + " started no activity");
        }
        return next;
    }

    /** Scrolls to the end and lets the list come to rest there, as after a fling. */
    protected static void restAtEnd(PullToRefreshListView lv) {
        ListView list = lv.getRefreshableView();
        scrollToEdge(list, true);
        // scrollListBy sends no scroll-state change, so the idle state a fling would end with is
        // reported here by hand.
        lv.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Scrolls the list to its last row (end) or its first (not end). */
    private static void scrollToEdge(ListView list, boolean end) {
        // The loop is capped at 50 steps of 200 px, so a list that never reaches its edge cannot
        // loop forever.
        for (int i = 0; i < 50 && (end ? list.getLastVisiblePosition() < list.getCount() - 1 : list.getFirstVisiblePosition() > 0); i++) {
            list.scrollListBy(end ? 200 : -200);
        }
    }

    /** Scrolls to the end (or top) and drags the list up (or down) past its edge, as a finger does. */
    protected static void pull(PullToRefreshListView lv, boolean up) {
        scrollToEdge(lv.getRefreshableView(), up);
        long down = SystemClock.uptimeMillis();
        // For a pull up, y falls from 400 to 100. For a pull down it is mirrored as 500 - y,
        // rising from 100 to 400. Either way the drag covers 300 px.
        int[] ys = {400, 380, 360, 300, 200, 100};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share the down time of the ACTION_DOWN and come 20 ms apart, with x held
            // at 100.
            lv.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, 100, up ? ys[i] : 500 - ys[i], 0));
        }
        // The release lands past the last move, at 0 or 500.
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 100, up ? 0 : 500, 0));
        // This fails when the drag did not start a refresh, for example when the list never
        // reached its edge.
        assertTrue("refreshing", lv.isRefreshing());
    }
}
