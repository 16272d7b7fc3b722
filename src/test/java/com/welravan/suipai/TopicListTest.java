/*
 * Checks the home feed and the CategoryRequestActivity listings. Topics are posted through api(),
 * a user is logged in, a screen is opened, and waitUntil polls the list's wrapped adapter until
 * the asynchronous replies have arrived. Paging and refresh go through pull(), the listing's
 * filter menu through filter(), and the title's tag menus through menuItem(). Two tests point
 * Config.API_URL at a closed port or at a local HttpServer, to make the network fail or to answer
 * with a changed feed. Another writes a short-lived tag entry into ACache and lets it expire.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;
import com.welravan.suipai.config.Config;
import com.welravan.suipai.framework.cache.ACache;
import com.welravan.suipai.model.TagModel;
import com.welravan.suipai.model.TopicModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.home.CategoryRequestActivity;
import com.welravan.suipai.ui.home.HomeActivity;
import com.welravan.suipai.ui.square.SquareActivity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home feed and the topic listings: tags, paging, filters, the square, and their empty and error views. */
public class TopicListTest extends AppTestBase {

    @Test
    public void homeShowsAdsAndTopicsAndOpensTagListings() throws Exception {
        UserModel me = signUp("me");
        // The feed is newest first, so the street topic, posted second, is row 0.
        post(me, 3, "fun");
        post(me, 21, "street");
        loggedIn(me);
        HomeActivity home = open(HomeActivity.class, null);
        final PullToRefreshListView lv = (PullToRefreshListView) home.findViewById(R.id.lv_pull);
        waitUntil("the feed", () -> rows(lv).getCount() == 2);
        assertEquals("street", content(lv, 0));
        // The header pager shows two ads.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager_header)).getAdapter().getCount());

        // The city button starts a listing whose TagModel has id 2; below, that listing shows the
        // title 城市.
        home.findViewById(R.id.iv_city).performClick();
        Intent city = started(home);
        assertEquals(2, tag(city).getId());

        // The title menu is built from the cached tags, so the test waits for cache_tag_key before
        // opening it.
        waitUntil("the tags", () -> cache().getAsObject("cache_tag_key") != null);
        home.findViewById(R.id.tv_title).performClick();
        menuItem("趣味").performClick();
        assertEquals(3, tag(started(home)).getId());
        home.findViewById(R.id.tv_title).performClick();
        menuItem("美食").performClick(); // has sub tags: opens its own menu
        // The sub menu's 小吃 carries tag id 41, not the id of its parent 美食.
        menuItem("小吃").performClick();
        assertEquals(41, tag(started(home)).getId());

        // the city listing holds the topics of the tag and of its sub tags
        CategoryRequestActivity list = Robolectric.buildActivity(CategoryRequestActivity.class, city).setup().get();
        // The listing is built from the captured city Intent, so it gets exactly the extras the
        // home screen sent, and it takes its title from the TagModel.
        assertEquals("城市", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        final PullToRefreshListView cityLv = (PullToRefreshListView) list.findViewById(R.id.lv_pull);
        // Only the street topic (tag 21) is listed and the tag 3 topic is not, so tag 21 counts as
        // a sub tag of the city tag (id 2).
        waitUntil("the city listing", () -> rows(cityLv).getCount() == 1);
        assertEquals("street", content(cityLv, 0));
    }

    @Test
    public void listingPagesAndHonoursFiltersAndSquareListsEveryone() throws Exception {
        // he gets sex 1 and she sex 2. The men-only filter later yields exactly his eight topics,
        // and only she is a friend of me.
        UserModel me = signUp("me"), he = signUp("he"), she = signUp("she");
        api("ApiAccount.changeSex", "uid", he.getUserId(), "sign", he.getSign(), "sex", 1);
        api("ApiAccount.changeSex", "uid", she.getUserId(), "sign", she.getSign(), "sex", 2);
        befriend(she, me);
        // Twelve topics on tag 5, listed newest first with 10 to a page. The first page runs from
        // she3 to he2, and the next pull adds he1 and he0 for a total of 12.
        for (int i = 0; i < 8; i++) {
            post(he, 5, "he" + i);
        }
        for (int i = 0; i < 4; i++) {
            post(she, 5, "she" + i);
        }
        loggedIn(me);
        CategoryRequestActivity list = open(CategoryRequestActivity.class, top(0));
        final PullToRefreshListView lv = (PullToRefreshListView) list.findViewById(R.id.lv_pull);
        waitUntil("the first page", () -> rows(lv).getCount() == 10);
        // While more pages may follow, the mode is BOTH. After the short second page (2 topics) it
        // becomes PULL_FROM_START, so the list can only be refreshed.
        assertEquals(Mode.BOTH, lv.getMode());
        // true asks for the next page, which is appended after the first ten rows.
        pull(lv, true);
        waitUntil("the next page", () -> rows(lv).getCount() == 12);
        assertEquals("she3", content(lv, 0));
        assertEquals("he1", content(lv, 10));
        assertEquals("he0", content(lv, 11));
        assertEquals("all loaded", Mode.PULL_FROM_START, lv.getMode());

        // Each filter reloads from the start. Checking the last row as well as the count tells the
        // new rows apart from an old list of the same size.
        filter(list, "只看男生");
        waitUntil("men only", () -> rows(lv).getCount() == 8 && content(lv, 7).equals("he0"));
        filter(list, "只看好友");
        waitUntil("friends only", () -> rows(lv).getCount() == 4 && content(lv, 3).equals("she0"));
        // a second filter while the first one's reply waits for the main thread: only its topics
        filter(list, "只看女生");
        // The pause gives the women-only reply time to arrive and wait for the main thread. The
        // wait below passes only if that queued reply does not replace the men-only rows.
        Thread.sleep(300);
        filter(list, "只看男生");
        waitUntil("men only again", () -> rows(lv).getCount() == 8 && content(lv, 7).equals("he0"));

        SquareActivity square = open(SquareActivity.class, null);
        // The square has no back button, and its title is the tab's name.
        assertEquals(View.GONE, square.findViewById(R.id.btn_left).getVisibility());
        assertEquals(square.getString(R.string.tab_menu_square),
                ((TextView) square.findViewById(R.id.tv_title)).getText().toString());
        final PullToRefreshListView all = (PullToRefreshListView) square.findViewById(R.id.lv_pull);
        // The square lists every user's topics, whatever filter the listing used, again 10 to a
        // page: she3 first and he2 tenth.
        waitUntil("everyone's topics", () -> rows(all).getCount() == 10);
        assertEquals("she3", content(all, 0));
        assertEquals("he2", content(all, 9));
    }

    @Test
    public void everyoneAfterFriendsOnlyDropsTheFriendFilterAndPagesAgain() throws Exception {
        // Thirteen topics on tag 3, three of them from the only friend.
        UserModel me = signUp("me"), he = signUp("he"), she = signUp("she");
        befriend(she, me);
        for (int i = 0; i < 10; i++) {
            post(he, 3, "he" + i);
        }
        for (int i = 0; i < 3; i++) {
            post(she, 3, "she" + i);
        }
        loggedIn(me);
        Bundle fun = top(0);
        // The tag extra overrides the listing's default to tag 3 (趣味).
        fun.putSerializable("tag_id", new TagModel(3, "趣味", 1));
        CategoryRequestActivity list = open(CategoryRequestActivity.class, fun);
        final PullToRefreshListView lv = (PullToRefreshListView) list.findViewById(R.id.lv_pull);
        waitUntil("the first page", () -> rows(lv).getCount() == 10);
        filter(list, "只看好友");
        // Friends only gives 3 topics, fewer than a page, so the mode drops to PULL_FROM_START.
        waitUntil("friends only, all loaded", () -> rows(lv).getCount() == 3 && lv.getMode() == Mode.PULL_FROM_START);

        // Back to everyone, newest first: she2, she1, she0, then he9 down to he3, so he3 is the
        // tenth row. Paging must work again, and one more pull adds he2, he1 and he0 for 13.
        filter(list, "看所有人");
        waitUntil("everyone's first page", () -> rows(lv).getCount() == 10 && content(lv, 9).equals("he3"));
        pull(lv, true);
        waitUntil("the rest", () -> rows(lv).getCount() == 13);
    }

    @Test
    public void emptyListAndNetworkFailureShowTheirMessage() throws Exception {
        loggedIn(signUp("me"));
        Bundle fun = top(0);
        fun.putSerializable("tag_id", new TagModel(3, "趣味", 1));
        // Tag 3 has no topics in this test. The empty view's second child holds the message.
        final LinearLayout empty = (LinearLayout) open(CategoryRequestActivity.class, fun).findViewById(R.id.ll_empty_view);
        waitUntil("the empty message", () -> emptyText(empty).equals("暂无帖子列表"));
        // When the list is just empty, the empty view's first child stays hidden.
        assertEquals(View.GONE, empty.getChildAt(0).getVisibility());

        // Binding port 0 picks a free local port; closing it right away leaves nothing listening
        // there, so API calls cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Config.API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/api.php?method=";
        final CategoryRequestActivity down = open(CategoryRequestActivity.class, top(0));
        final LinearLayout failed = (LinearLayout) down.findViewById(R.id.ll_empty_view);
        waitUntil("the network error", () -> emptyText(failed).equals(down.getString(R.string.net_error)));
        final PullToRefreshListView lv = (PullToRefreshListView) down.findViewById(R.id.lv_pull);
        // A refresh after the failure must also leave the refreshing state once its own request
        // fails.
        pull(lv, false);
        waitUntil("the failed refresh to end", () -> !lv.isRefreshing());
    }

    @Test
    public void homeRefreshWithABrokenTopicShowsTheTopicsBeforeIt() throws Exception {
        UserModel me = signUp("me");
        for (int i = 0; i < 3; i++) {
            post(me, 5, "snap" + i);
        }
        loggedIn(me);
        // a server that answers the feed as the stub does; on the refresh a new topic leads and
        // the one after it lacks its text
        final AtomicReference<JSONObject> reply = new AtomicReference<>(api("ApiIndex.Index"));
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", ex -> {
            // The length is the byte length of the UTF-8 body, not its character count, because
            // the topics hold Chinese text.
            byte[] body = reply.get().toString().getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        feed.start();
        Config.API_URL = "http://127.0.0.1:" + feed.getAddress().getPort() + "/api.php?method=";
        final PullToRefreshListView lv = (PullToRefreshListView) open(HomeActivity.class, null).findViewById(R.id.lv_pull);
        waitUntil("the feed", () -> rows(lv).getCount() == 3);
        // snap3 is posted to the test server, so it leads the next feed taken from it.
        post(me, 5, "snap3");
        JSONObject broken = api("ApiIndex.Index");
        // Index 1 of that feed is snap2, the first topic after the new snap3.
        broken.getJSONArray("topic").getJSONObject(1).remove("Content");
        reply.set(broken);
        pull(lv, false);
        waitUntil("the refresh", () -> !lv.isRefreshing());
        ListView list = lv.getRefreshableView();
        // The ListView's children are its headers, one topic row and its footers. So only snap3,
        // the topic before the broken one, is shown.
        assertEquals(list.getHeaderViewsCount() + 1 + list.getFooterViewsCount(), list.getChildCount());
        TextView shown = (TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.tv_content);
        assertEquals("snap3", shown.getText().toString());
        feed.stop(0);
    }

    @Test
    public void expiredTagCacheIsFetchedAgain() throws Exception {
        UserModel me = signUp("me");
        post(me, 3, "fun");
        post(me, 5, "snap");
        loggedIn(me);
        TagModel old = new TagModel(9, "旧标签", 1);
        old.setSubList(new ArrayList<TagModel>());
        ArrayList<TagModel> tags = new ArrayList<TagModel>();
        tags.add(old);
        // The lifetime is 1; the 2-second idle below is meant to outlast it.
        cache().put("cache_tag_key", tags, 1);

        CategoryRequestActivity first = open(CategoryRequestActivity.class, top(0));
        first.findViewById(R.id.tv_title).performClick();
        // Only the cached tag is listed, so the screen took its tags from the cache and not from
        // the server.
        assertEquals(1, menu().getChildCount());
        // Looks up the item by its text without clicking it.
        menuItem("旧标签");

        // Idles the main looper for 2 seconds, longer than the entry's lifetime. The wait then
        // confirms the entry no longer reads back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil("the tag cache to expire", () -> cache().getAsObject("cache_tag_key") == null);
        CategoryRequestActivity second = open(CategoryRequestActivity.class, top(0));
        waitUntil("the server's tags", () -> cache().getAsObject("cache_tag_key") != null);
        second.findViewById(R.id.tv_title).performClick();
        // The server's tags now fill the menu with 4 entries in place of the one old tag.
        assertEquals(4, menu().getChildCount());
        menuItem("趣味").performClick();
        assertEquals("趣味", ((TextView) second.findViewById(R.id.tv_title)).getText().toString());
        final PullToRefreshListView lv = (PullToRefreshListView) second.findViewById(R.id.lv_pull);
        // Only the tag 3 topic is listed; the tag 5 topic is left out.
        waitUntil("the fun listing", () -> rows(lv).getCount() == 1 && content(lv, 0).equals("fun"));
    }

    private void post(UserModel u, int tag, String content) throws Exception {
        // Every topic gets the title "t"; only its content and tag differ.
        api("ApiTopic.add", "uid", u.getUserId(), "sign", u.getSign(), "tagid", tag, "title", "t", "content", content);
    }

    /**
     * Builds the extras with the "top" int that the listings read.
     */
    private static Bundle top(int top) {
        Bundle extras = new Bundle();
        extras.putInt("top", top);
        return extras;
    }

    private static ACache cache() {
        return ((IApplication) RuntimeEnvironment.getApplication()).getACache();
    }

    private static TagModel tag(Intent listing) {
        // Fails unless the Intent opens a CategoryRequestActivity; then returns its "tag_id"
        // TagModel.
        assertEquals(CategoryRequestActivity.class.getName(), listing.getComponent().getClassName());
        return (TagModel) listing.getSerializableExtra("tag_id");
    }

    /** The topics the list shows, without the list's header rows. */
    private static Adapter rows(PullToRefreshListView lv) {
        // The list wraps its adapter in a HeaderViewListAdapter because of the pull-to-refresh
        // header, so counts and items come from the wrapped adapter.
        return ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static String content(PullToRefreshListView lv, int row) {
        return ((TopicModel) rows(lv).getItem(row)).getContent();
    }

    private static String emptyText(LinearLayout empty) {
        // The message is the empty view's second child.
        return ((TextView) empty.getChildAt(1)).getText().toString();
    }
}
