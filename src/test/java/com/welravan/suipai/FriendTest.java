/*
 * Holds the static view helpers that the other list tests import, and tests the friends tab, user
 * search, friend requests and paging. Each helper starts from a root view, either an activity's
 * decor view or one page of the tab, and finds the pull-to-refresh list under it. Row helpers
 * subtract or add the list's header count, so index 0 is always the first data row. The tests set
 * up users, friendships and messages through the server, log a user in, open screens, follow the
 * intents they fire and assert on rows, toasts and pager state.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welravan.suipai.adapter.FriendAdapter;
import com.welravan.suipai.model.UserChatModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.ui.setting.UserRequestActivity;
import com.welravan.suipai.ui.social.FriendActivity;
import com.welravan.suipai.ui.social.SearchUserByNameActivity;
import com.welravan.suipai.ui.social.UserChatActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Friends tab, user search and friend requests. */
public class FriendTest extends AppTestBase {

	/**
	 * Finds the list by lv_pull under the given view, so it works on a whole screen or on a single
	 * tab page.
	 */
	static ListView lv(View pull) {
		return ((PullToRefreshListView) pull.findViewById(R.id.lv_pull)).getRefreshableView();
	}

	/** Data rows of the pull-to-refresh list under root (its ListView adds header and footer rows). */
	static int rows(View root) {
		ListView lv = lv(root);
		// Counts data rows only: for example, an adapter count of 22 with one header and one
		// footer gives 20.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View row(View root, int i) {
		ListView lv = lv(root);
		// Inflates a fresh row view from the adapter at the header-shifted position. It is not the
		// view on screen, so later reads see only what was done to this returned view.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String emptyText(View root) {
		// Child 1 of the empty-view container is the text these tests read.
		return ((TextView) ((ViewGroup) root.findViewById(R.id.ll_empty_view)).getChildAt(1)).getText().toString();
	}

	static View root(android.app.Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Page 0 (chats) or 1 (friends) of the friends tab. */
	static View page(FriendActivity tab, int i) {
		// Relies on the pager holding both pages as its first two children.
		return ((ViewPager) tab.findViewById(R.id.vp_content)).getChildAt(i);
	}

	@Test
	public void requestFromSearchIsAcceptedAndListedOnBothSides() throws Exception {
		UserModel alice = signUp("alice"), bob = signUp("bob");
		// not logged in: the add button leads to the login screen
		Bundle kw = new Bundle();
		// "bo" matches `bob` but not `alice`, so one row is expected.
		kw.putString("keyword", "bo");
		SearchUserByNameActivity anon = open(SearchUserByNameActivity.class, kw);
		waitUntil("anonymous search", () -> rows(root(anon)) == 1);
		// No one is logged in yet in this test, so adding leads to the login screen instead of
		// sending a request.
		row(root(anon), 0).findViewById(R.id.add_btn).performClick();
		assertEquals(LoginActivity.class.getName(), started(anon).getComponent().getClassName());

		loggedIn(alice);
		UserRequestActivity none = open(UserRequestActivity.class, null);
		waitUntil("no requests", () -> "没有好友请求".equals(emptyText(root(none))));
		FriendActivity tab = open(FriendActivity.class, null);
		waitUntil("empty tab", () -> "暂无聊天记录".equals(emptyText(page(tab, 0)))
				&& "暂无好友".equals(emptyText(page(tab, 1))));
		// The right button swaps the pager for the search panel, as the two visibility checks
		// show.
		tab.findViewById(R.id.btn_right).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.search_friend_ll).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.vp_content).getVisibility());
		tab.findViewById(R.id.search_btn).performClick();
		// An empty keyword is rejected with a toast and starts nothing.
		assertEquals("搜索关键字不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) tab.findViewById(R.id.keyword_et)).setText("bo");
		tab.findViewById(R.id.search_btn).performClick();
		SearchUserByNameActivity search = Robolectric.buildActivity(SearchUserByNameActivity.class, started(tab))
				.setup().get();
		waitUntil("search results", () -> rows(root(search)) == 1);
		View hit = row(root(search), 0);
		assertEquals("bob", text(hit, R.id.name_tv));
		// The prefix shows the upper-case first letter of the name.
		assertEquals("B", text(hit, R.id.pfxChar_tv));
		hit.findViewById(R.id.add_btn).performClick();
		// The request is sent in the background, so the wait is on its toast.
		waitUntil("request sent", () -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));

		loggedIn(bob);
		UserRequestActivity requests = open(UserRequestActivity.class, null);
		waitUntil("the request", () -> rows(root(requests)) == 1);
		View req = row(root(requests), 0);
		assertEquals("alice", text(req, R.id.username_tv));
		req.findViewById(R.id.ok_btn).performClick();
		waitUntil("accepted", () -> "已添加为好友".equals(ShadowToast.getTextOfLatestToast()));

		FriendActivity bobTab = open(FriendActivity.class, null);
		waitUntil("bob's friends", () -> rows(page(bobTab, 1)) == 1);
		assertEquals("alice", text(row(page(bobTab, 1), 0), R.id.uname_tv));
		// `alice`'s side is checked on the server, since only `bob`'s tab is opened.
		JSONObject aliceFriends = api("ApiUser.getFriendList", "userid", alice.getUserId(), "uid",
				alice.getUserId(), "sign", alice.getSign(), "status", -1, "offset", 0, "limit", 20);
		assertEquals(bob.getUserId(), aliceFriends.getJSONArray("list").getJSONObject(0).getInt("Uid"));
	}

	@Test
	public void tabListsChatsAndFriendsInLetterSections() throws Exception {
		UserModel me = signUp("me");
		// Covers a name starting with a digit, Latin names, a Chinese name and the last letter.
		// Sign-up order is zed, bob, 王五, 9lives.
		String[] names = {"zed", "bob", "王五", "9lives"};
		UserModel zed = null;
		for (String name : names) {
			UserModel u = signUp(name);
			befriend(me, u);
			// Keeps the first user signed up, `zed`.
			zed = zed == null ? u : zed;
		}
		api("ApiChat.sendMsg", "uid", zed.getUserId(), "sign", zed.getSign(), "userid", me.getUserId(), "msg", "hello");
		loggedIn(me);
		FriendActivity tab = open(FriendActivity.class, null);
		// One chat, `zed`'s "hello", and four friends.
		waitUntil("both lists", () -> rows(page(tab, 0)) == 1 && rows(page(tab, 1)) == 4);

		// friends sorted by section: # (no letter), B, W (pinyin of 王), Z
		View friends = page(tab, 1);
		String[] sorted = {"9lives", "bob", "王五", "zed"};
		for (int i = 0; i < sorted.length; i++) {
			assertEquals(sorted[i], text(row(friends, i), R.id.uname_tv));
		}
		FriendAdapter sections = (FriendAdapter) ((HeaderViewListAdapter) lv(friends).getAdapter()).getWrappedAdapter();
		// Section 0 is # and letters take 1 to 26, so 3 is C. With no C name, it maps to B's first
		// position, 1.
		assertEquals(1, sections.getPositionForSection(3)); // no C: falls back to B
		// Position 2 is 王五, filed under W, the 23rd letter.
		assertEquals(23, sections.getSectionForPosition(2)); // W
		assertEquals(0, sections.getSectionForPosition(0));
		ListView fl = lv(friends);
		// Position 3 is `zed`, the last name in sorted order.
		fl.performItemClick(null, fl.getHeaderViewsCount() + 3, 0);
		Intent profile = started(tab);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(zed.getUserId(), profile.getIntExtra("userId", 0));

		// the chat row shows the partner, last message and the unread mark; tapping it opens the chat
		View chats = page(tab, 0);
		View chat = row(chats, 0);
		assertEquals("zed", text(chat, R.id.username_tv));
		assertEquals("hello", text(chat, R.id.msg_tv));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.iv_new).getVisibility());
		ListView cl = lv(chats);
		cl.performItemClick(chat, cl.getHeaderViewsCount(), 0);
		// The click hides the unread mark on the row view it was given.
		assertEquals(View.GONE, chat.findViewById(R.id.iv_new).getVisibility());
		Intent open = started(tab);
		assertEquals(UserChatActivity.class.getName(), open.getComponent().getClassName());
		UserChatModel model = (UserChatModel) open.getSerializableExtra("userChat");
		assertEquals(zed.getUserId(), model.getUserId());

		ViewPager vp = (ViewPager) tab.findViewById(R.id.vp_content);
		tab.findViewById(R.id.btn_friend).performClick();
		assertEquals(1, vp.getCurrentItem());
		tab.findViewById(R.id.btn_chat).performClick();
		assertEquals(0, vp.getCurrentItem());
	}

	@Test
	public void searchRefreshesInStepAndPagesOnceAtTheEnd() throws Exception {
		// 21 matches, one more than a 20-row page.
		for (int i = 0; i < 21; i++) {
			signUp("bo" + i);
		}
		Bundle kw = new Bundle();
		kw.putString("keyword", "bo");
		SearchUserByNameActivity search = open(SearchUserByNameActivity.class, kw);
		PullToRefreshListView pull = (PullToRefreshListView) search.findViewById(R.id.lv_pull);
		waitUntil("the first page", () -> rows(root(search)) == 20);
		pull(pull, false);
		ListView list = lv(root(search));
		// Right after the pull starts, the ListView's recorded count must equal the adapter's, so
		// the rows did not change without the list being told.
		assertEquals("rows the list knows of", list.getAdapter().getCount(), list.getCount());
		waitUntil("the first page again", () -> rows(root(search)) == 20 && !pull.isRefreshing());

		// the end shows twice before the app handles the next page's reply
		restAtEnd(pull);
		// Two rest-at-end events reach the list before the next page's reply is handled.
		restAtEnd(pull);
		// Gives any page request time to reply. A second fetch of the last page would show up as
		// 22 rows instead of 21.
		Thread.sleep(300);
		waitUntil("the last page, once", () -> rows(root(search)) == 21);
	}

	@Test
	public void pullDownAfterTheLastPageTurnsPagingBackOn() throws Exception {
		UserModel me = signUp("me");
		// Each of the 21 users is a friend and sends a chat, so both pages hold one entry more
		// than a 20-row page.
		for (int i = 0; i < 21; i++) {
			UserModel u = signUp("user" + i);
			befriend(me, u);
			api("ApiChat.sendMsg", "uid", u.getUserId(), "sign", u.getSign(), "userid", me.getUserId(), "msg", "hi");
		}
		loggedIn(me);
		FriendActivity tab = open(FriendActivity.class, null);
		// Page 0 (chats) and page 1 (friends) go through the same steps.
		for (int p = 0; p < 2; p++) {
			View page = page(tab, p);
			PullToRefreshListView pull = (PullToRefreshListView) page.findViewById(R.id.lv_pull);
			waitUntil("the first page", () -> rows(page) == 20);
			// Pulling up loads the 21st entry. With everything loaded, the mode drops to
			// PULL_FROM_START.
			pull(pull, true);
			waitUntil("all loaded", () -> rows(page) == 21 && pull.getMode() == Mode.PULL_FROM_START);
			// Pulling down reloads the first page, and pull-up must then be back on (BOTH).
			pull(pull, false);
			waitUntil("the first page again", () -> rows(page) == 20 && !pull.isRefreshing());
			assertEquals("pull-up on", Mode.BOTH, pull.getMode());
		}
	}
}
