/*
 * Checks the block-list screen against the stub server. Blocks are made as the user `me` through
 * direct API calls, and the screen is then read through FriendTest's row helpers. Cancelling the
 * long-press dialog must leave the server list unchanged. Confirming must remove the pressed row,
 * show a toast, and leave only the other user on the server. A second test stops the server before
 * opening the screen and expects the network-error text in the empty view.
 */
package com.welravan.suipai;

import static com.welravan.suipai.FriendTest.emptyText;
import static com.welravan.suipai.FriendTest.lv;
import static com.welravan.suipai.FriendTest.root;
import static com.welravan.suipai.FriendTest.row;
import static com.welravan.suipai.FriendTest.rows;
import static com.welravan.suipai.FriendTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.social.BlockUserListActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Block list: lists the blocked users; the long-press dialog unblocks the pressed one. */
public class BlockUserListTest extends AppTestBase {

	/**
	 * Reads the block list straight from the server, so the checks see what the screen's actions
	 * stored, not what it displays.
	 */
	JSONArray blocked(UserModel u) throws Exception {
		return api("ApiUser.getBlockUserList", "uid", u.getUserId(), "sign", u.getSign()).getJSONArray("list");
	}

	/** Long-presses data row i (the list header shifts positions by one) and returns the dialog. */
	static Dialog longPress(BlockUserListActivity a, int i) {
		ListView lv = lv(root(a));
		// The listener is called directly, not through a touch. With one header row, data row 1
		// becomes list position 2, and that value is passed as both position and id.
		int pos = lv.getHeaderViewsCount() + i;
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(root(a), i), pos, pos);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsBlockedUsersAndUnblocksThePressedOne() throws Exception {
		UserModel me = signUp("me"), bob = signUp("bob"), carl = signUp("carl");
		// `bob` has blocked nobody yet, so the first screen must show its empty text.
		loggedIn(bob);
		BlockUserListActivity none = open(BlockUserListActivity.class, null);
		waitUntil("empty list", () -> "没有黑名单".equals(emptyText(root(none))));

		// Blocks `bob` and then `carl`; the row assertions below expect that same order.
		for (UserModel u : new UserModel[] {bob, carl}) {
			api("ApiUser.blockUser", "uid", me.getUserId(), "sign", me.getSign(), "userid", u.getUserId());
		}
		loggedIn(me);
		BlockUserListActivity list = open(BlockUserListActivity.class, null);
		waitUntil("blocked users", () -> rows(root(list)) == 2);
		assertEquals("bob", text(row(root(list), 0), R.id.username_tv));
		assertEquals("carl", text(row(root(list), 1), R.id.username_tv));

		// Row 1 is `carl`. The cancel path must keep both entries on the server.
		Dialog cancelled = longPress(list, 1);
		cancelled.findViewById(R.id.tv_cancel).performClick();
		assertFalse(cancelled.isShowing());
		assertEquals(2, blocked(me).length());

		Dialog dialog = longPress(list, 1);
		dialog.findViewById(R.id.tv_comfirm).performClick();
		assertFalse(dialog.isShowing());
		waitUntil("carl unblocked", () -> rows(root(list)) == 1);
		assertEquals("已移出黑名单", ShadowToast.getTextOfLatestToast());
		assertEquals("bob", text(row(root(list), 0), R.id.username_tv));
		JSONArray left = blocked(me);
		assertEquals(1, left.length());
		assertEquals(bob.getUserId(), left.getJSONObject(0).getInt("Uid"));
	}

	@Test
	public void networkFailureShowsInEmptyView() throws Exception {
		loggedIn(signUp("me"));
		// Stopped before the screen opens, so its first load fails.
		server.stop();
		BlockUserListActivity list = open(BlockUserListActivity.class, null);
		waitUntil("network error", () -> list.getString(R.string.net_error).equals(emptyText(root(list))));
	}
}
