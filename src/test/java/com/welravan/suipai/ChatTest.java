/*
 * Exercises the chat screen against the stub server. The first test sends into a chat that does
 * not exist yet, so the first message must create it. It then reopens the chat from the friends
 * tab, checks the history oldest first with each side's layout, checks the read mark, and deletes
 * the chat. The second test preloads more messages than one page holds, sends one while only the
 * first page is shown, and then loads the rest. The locally sent message must end up after the
 * older page, not before it.
 */
package com.welravan.suipai;

import static com.welravan.suipai.FriendTest.emptyText;
import static com.welravan.suipai.FriendTest.lv;
import static com.welravan.suipai.FriendTest.page;
import static com.welravan.suipai.FriendTest.root;
import static com.welravan.suipai.FriendTest.row;
import static com.welravan.suipai.FriendTest.rows;
import static com.welravan.suipai.FriendTest.text;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welravan.suipai.model.UserChatModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.social.FriendActivity;
import com.welravan.suipai.ui.social.UserChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat: the first message creates the chat, the history loads oldest first, deleting clears it. */
public class ChatTest extends AppTestBase {

	/**
	 * Reads `me`'s chat list straight from the server; the tests check its count and the first
	 * entry.
	 */
	JSONObject chats(UserModel u) throws Exception {
		return api("ApiChat.getChatList", "uid", u.getUserId(), "sign", u.getSign(), "offset", 0, "limit", 20);
	}

	@Test
	public void firstMessageCreatesChatThenHistoryAndDelete() throws Exception {
		final UserModel me = signUp("me"), bob = signUp("bob");
		loggedIn(me);
		Bundle extras = new Bundle();
		// Passes -1 in the slot where the second test passes the server's ChatId, so no chat
		// exists when the first send happens.
		extras.putSerializable("userChat", new UserChatModel(bob.getUserId(), "bob", "", false, -1, "", ""));
		UserChatActivity chat = open(UserChatActivity.class, extras);
		final View screen = root(chat);
		assertEquals("", emptyText(screen));
		EditText input = chat.findViewById(R.id.et_chat);
		// An empty send only toasts; the server count of 0 below shows no request was made.
		chat.findViewById(R.id.tv_send).performClick();
		assertEquals(chat.getString(R.string.empty_chat_content), ShadowToast.getTextOfLatestToast());
		assertEquals(0, chats(me).getInt("count"));
		input.setText("hi");
		chat.findViewById(R.id.tv_send).performClick();
		waitUntil("the new chat's history", () -> rows(screen) == 1);
		// The input clears only after the send finishes, which marks the first message as done.
		assertEquals("", input.getText().toString());
		input.setText("again");
		chat.findViewById(R.id.tv_send).performClick();
		waitUntil("the second message", () -> rows(screen) == 2);
		JSONObject held = chats(me);
		// Two messages still make one chat, and its list entry holds the latest message.
		assertEquals(1, held.getInt("count"));
		assertEquals("again", held.getJSONArray("list").getJSONObject(0).getString("Message"));
		// A reply from the other side, so the history below has a row in the incoming layout.
		api("ApiChat.sendMsg", "uid", bob.getUserId(), "sign", bob.getSign(), "userid", me.getUserId(), "msg", "yo");

		// reopened from the friends tab: the whole history, oldest first, mine on the right
		ActivityController<FriendActivity> tabCtl = Robolectric.buildActivity(FriendActivity.class).setup();
		final FriendActivity tab = tabCtl.get();
		waitUntil("the chat row", () -> rows(page(tab, 0)) == 1);
		ListView cl = lv(page(tab, 0));
		// Header-shifted position of the single chat row. started(tab) takes the intent it fired,
		// which is then built directly.
		cl.performItemClick(row(page(tab, 0), 0), cl.getHeaderViewsCount(), 0);
		UserChatActivity history = Robolectric.buildActivity(UserChatActivity.class, started(tab)).setup().get();
		final View hs = root(history);
		// Three rows: "hi" and "again" in the outgoing layout, and "yo" in the incoming one.
		waitUntil("the history", () -> rows(hs) == 3);
		assertEquals(View.VISIBLE, row(hs, 0).findViewById(R.id.ll_to_chat).getVisibility());
		assertEquals("hi", text(row(hs, 0), R.id.tv_to_msg));
		assertEquals("again", text(row(hs, 1), R.id.tv_to_msg));
		assertEquals(View.VISIBLE, row(hs, 2).findViewById(R.id.ll_from_chat).getVisibility());
		assertEquals("yo", text(row(hs, 2), R.id.tv_from_msg));
		// Polled because clearing the Flag reaches the server some time after the history opens.
		waitUntil("marked read", () -> !chats(me).getJSONArray("list").getJSONObject(0).getBoolean("Flag"));

		history.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_comfirm).performClick();
		waitUntil("deleted", history::isFinishing);
		assertEquals("聊天记录已删除", ShadowToast.getTextOfLatestToast());
		assertEquals(0, chats(me).getInt("count"));
		// Pausing and resuming the tab makes it load again, and the deleted chat is gone from the
		// reload.
		tabCtl.pause().resume();
		waitUntil("chat list reloaded", () -> rows(page(tab, 0)) == 0 && "暂无聊天记录".equals(emptyText(page(tab, 0))));
	}

	@Test
	public void messageSentBeforeTheLastPageComesAfterIt() throws Exception {
		final UserModel me = signUp("me"), bob = signUp("bob");
		// 25 incoming messages, five more than the 20-row first page.
		for (int i = 0; i < 25; i++) {
			api("ApiChat.sendMsg", "uid", bob.getUserId(), "sign", bob.getSign(), "userid", me.getUserId(), "msg", "m" + i);
		}
		loggedIn(me);
		Bundle extras = new Bundle();
		// The existing ChatId, taken from the server, so the screen loads history instead of
		// starting fresh.
		extras.putSerializable("userChat", new UserChatModel(bob.getUserId(), "bob", "", false,
				chats(me).getJSONArray("list").getJSONObject(0).getInt("ChatId"), "", ""));
		UserChatActivity chat = open(UserChatActivity.class, extras);
		final View screen = root(chat);
		waitUntil("the first page", () -> rows(screen) == 20);
		final EditText input = chat.findViewById(R.id.et_chat);
		input.setText("new");
		chat.findViewById(R.id.tv_send).performClick();
		// An empty input is the sign that the send has finished.
		waitUntil("sent", () -> input.getText().length() == 0);
		// With false, pull scrolls to the top and drags down.
		pull((PullToRefreshListView) chat.findViewById(R.id.lv_pull), false);
		// 25 older messages plus the new one gives 26 rows. m20 at row 20 shows oldest first, and
		// "new" at row 25 is last.
		waitUntil("the rest", () -> rows(screen) == 26);
		assertEquals("m20", text(row(screen, 20), R.id.tv_from_msg));
		assertEquals("new", text(row(screen, 25), R.id.tv_to_msg));
	}
}
