/*
 * Polls the chat API every five minutes for new messages while a user is logged in. All scheduling
 * goes through one Handler message, HEART_BEAT. startHeartBeat clears any pending beat and fires
 * the first one after 100 ms. Each beat reschedules itself and then calls doHeartBeat, which posts
 * the uid and sign. When the reply sets MessageFlag, it raises a notification whose sound and
 * vibration follow the MessageNotifyModel in the app cache; when no cached model exists, both are
 * on. Polling stops once the application has no user model.
 */
package com.welravan.suipai.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.welravan.suipai.IApplication;
import com.welravan.suipai.IndexActivity;
import com.welravan.suipai.R;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.MessageNotifyModel;
import com.welravan.suipai.model.UserModel;

import org.json.JSONObject;

public class MessageService extends Service {
	/**
	 * The only message code the handler acts on; startHeartBeat, doHeartBeat and onDestroy all
	 * remove pending messages by this code.
	 */
	private static final int HEART_BEAT = 1;

	private static Context mContext;
	/**
	 * 1000 * 60 * 5 = 300000 ms, so beats are five minutes apart.
	 */
	private static long HEART_BEAT_DELAY = 1000 * 60 * 5;

	/**
	 * Read each time a beat is rescheduled, so changing it takes effect from the next scheduled
	 * beat.
	 */
	protected long heartBeatDelay = HEART_BEAT_DELAY;

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread creating the service,
	 * and beats run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HEART_BEAT:
				// Re-arms itself before each beat, so the poll keeps running until doHeartBeat
				// removes pending messages.
				mHandler.sendEmptyMessageDelayed(HEART_BEAT, heartBeatDelay);
				doHeartBeat();
				break;
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and runs only through start requests.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		startHeartBeat();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startHeartBeat();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Pending beats would keep polling for a service that is gone.
		mHandler.removeMessages(HEART_BEAT);
		super.onDestroy();
	}

	/**
	 * Removes any pending beat first, so calls from both onCreate and onStartCommand restart the
	 * timer instead of starting a second chain of beats.
	 */
	public void startHeartBeat() {
		mHandler.removeMessages(HEART_BEAT);
		mHandler.sendEmptyMessageDelayed(HEART_BEAT, 100);
	}

	private void doHeartBeat() {

		IApplication app = (IApplication) getApplication();
		final UserModel mUserModel = app.getUserModel();

		// handleMessage has already rescheduled the next beat, so removing it here stops polling
		// until startHeartBeat runs again.
		if (mUserModel == null) {
			mHandler.removeMessages(HEART_BEAT);
			return;
		} else {
			RequestParams params = new RequestParams();
			params.put("uid", mUserModel.getUserId());
			params.put("sign", mUserModel.getSign());
			ApiHttpRequest.requestApiByPost("ApiChat.hasNewMessage", params,
					new ApiRequestHandler(this) {

						@Override
						public void handlerSuccess(JSONObject result) {
							try {
								// A missing or non-boolean MessageFlag counts as no new message.
								// The chat-list refresh broadcast below is sent after every
								// successful poll, whether or not the flag is set.
								if (result.has("MessageFlag")
										&& result.optBoolean("MessageFlag")) {
									if (mUserModel != null) {
										sendHasNewMessageNotify();
									}
								}
								
								//刷新用户列表
								sendBroadcast(new Intent("refresh_user_chat_list"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});
		}

	}

	private void sendHasNewMessageNotify() {
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.ic_launcher,
				"您有新消息", System.currentTimeMillis());
		
		// 设置通知的事件消息
		Intent notificationIntent = new Intent(this, IndexActivity.class);
		notificationIntent.putExtra("tab", 2);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
		// extras each time.
		PendingIntent contentItent = PendingIntent.getActivity(
				this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				"您有新消息", contentItent);
		
		IApplication app = (IApplication) getApplication();
		// Returns null when the user has never saved notification settings.
		MessageNotifyModel mMessageNotifyModel = (MessageNotifyModel) app.getACache().getAsObject("cache_message_notify_key");

		// A null model enables both sound and vibration, the same as the model's field defaults.
		if(mMessageNotifyModel == null || mMessageNotifyModel.sound){
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		
		if(mMessageNotifyModel == null || mMessageNotifyModel.vibration){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		// FLAG_AUTO_CANCEL removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		// 把Notification传递给NotificationManager
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1001 makes each new-message notification replace the previous one instead
		// of stacking.
		notificationManager.notify(1001, notification);
	}

}
