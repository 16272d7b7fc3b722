/*
 * Runs MessageService under Robolectric, with the main looper's clock advanced by hand; beats are
 * five minutes apart. Messages are sent through the server API, and each beat is judged by
 * notification 1001 and by the chat-list refresh broadcast. Notification switches come from the
 * app's ACache. Without a logged-in user the service leaves nothing scheduled, until a start
 * command restarts it.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welravan.suipai.model.MessageNotifyModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.service.MessageService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** MessageService: polls for new messages, notifies honouring the switches, stops without a user, restarts on the next start. */
public class MessageServiceTest extends AppTestBase {

	/**
	 * Mask of the two notification defaults that the switches control; other default bits are
	 * ignored by and-ing with it.
	 */
	private static final int BOTH = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

	void send(UserModel from, UserModel to, String msg) throws Exception {
		// The message is signed with the sender's credentials and addressed by the recipient's id.
		api("ApiChat.sendMsg", "uid", from.getUserId(), "sign", from.getSign(), "userid", to.getUserId(), "msg", msg);
	}

	@Test
	public void unreadChatNotifiesHonouringTheSwitches() throws Exception {
		UserModel me = signUp("me"), bob = signUp("bob");
		loggedIn(me);
		send(bob, me, "hi");
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);
		// Only create is called, so the first beat comes from creation itself.
		Robolectric.buildService(MessageService.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A beat's HTTP call completes off the looper, so the wait polls for the notification
		// instead of asserting at once.
		waitUntil("the notification", () -> nm.getNotification(1001) != null);
		assertEquals(BOTH, nm.getNotification(1001).defaults & BOTH); // no switches kept: both on
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("refresh_user_chat_list", sent.get(sent.size() - 1).getAction());

		// next beat (5 minutes on), sound switched off
		MessageNotifyModel quiet = new MessageNotifyModel();
		quiet.sound = false;
		((IApplication) app).getACache().put("cache_message_notify_key", quiet);
		// Clearing the notifications first means the next wait sees only a notification from the
		// new beat.
		manager.cancelAll();
		send(bob, me, "again");
		// Advancing five minutes of looper time triggers the next beat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitUntil("the second notification", () -> nm.getNotification(1001) != null);
		assertEquals(Notification.DEFAULT_VIBRATE, nm.getNotification(1001).defaults & BOTH);

		// a beat with nothing new refreshes the chat list but notifies nothing
		manager.cancelAll();
		int before = shadowOf(app).getBroadcastIntents().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// A beat shows up as a new broadcast, the chat-list refresh, even when there is nothing to
		// notify.
		waitUntil("the third beat", () -> shadowOf(app).getBroadcastIntents().size() > before);
		assertNull(nm.getNotification(1001));
	}

	@Test
	public void noUserStopsPolling() throws Exception {
		Robolectric.buildService(MessageService.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A next-task time of zero means the main looper has nothing queued, so no further beat is
		// scheduled.
		assertEquals("no beat left", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void startAfterLogInRestartsStoppedPolling() throws Exception {
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // no user: the chain stops
		UserModel me = signUp("me"), bob = signUp("bob");
		loggedIn(me);
		send(bob, me, "hi");
		// Flags are 0 and startId is 2; the service was created earlier, so this is a second
		// start.
		service.startCommand(0, 2); // IndexActivity's startService after logging in again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("the notification", () -> shadowOf(manager).getNotification(1001) != null);
	}
}
