/*
 * Shows and toggles two message-alert switches, sound and vibration, kept in a MessageNotifyModel
 * that is stored in mACache under cache_message_notify_key. onInitViewData loads the model, or a
 * new one when nothing is cached, and sets both labels; each tap flips one flag, updates its label
 * and writes the whole model back.
 */
package com.welravan.suipai.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.MessageNotifyModel;

public class MessageNotifyActivity extends SuperActivity implements View.OnClickListener {

	private Button mBtnLeft;
	private Button mBtnRight;
	private TextView mTvTitle;
	private MessageNotifyModel mMessageNotifyModel;

	private TextView mTvSwitchSound;
	private TextView mTvSwitchVibration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_notify);
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		mBtnLeft = (Button) findViewById(R.id.btn_left);
		mBtnRight = (Button) findViewById(R.id.btn_right);
		mBtnRight.setVisibility(View.GONE);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvTitle.setText(R.string.ac_setting_message);

		mTvSwitchSound = (TextView) findViewById(R.id.tv_switch_sound);
		mTvSwitchVibration = (TextView) findViewById(R.id.tv_switch_vibration);
	}
	
	

	@Override
	public void onInitViewData() {
		super.onInitViewData();
		
		//读出消息提醒开关配置
		mMessageNotifyModel = (MessageNotifyModel)mACache.getAsObject("cache_message_notify_key");
		// With no cached model, a fresh one supplies the flags so the screen still works on first
		// use; it is only saved after the first toggle.
		if(mMessageNotifyModel == null) {
			mMessageNotifyModel = new MessageNotifyModel();
		}
		// A true flag shows message_switch_close and a false one message_switch_open; onClick uses
		// the same mapping after a toggle.
		mTvSwitchSound.setText(mMessageNotifyModel.sound ? R.string.message_switch_close : R.string.message_switch_open);
		mTvSwitchVibration.setText(mMessageNotifyModel.vibration ? R.string.message_switch_close : R.string.message_switch_open);
	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mBtnLeft.setOnClickListener(mBackClickListener);
		mTvSwitchSound.setOnClickListener(this);
		mTvSwitchVibration.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tv_switch_sound:
			mMessageNotifyModel.sound = mMessageNotifyModel.sound ? false : true;
			mTvSwitchSound.setText(mMessageNotifyModel.sound ? R.string.message_switch_close : R.string.message_switch_open);
			// Writing back right after each flip keeps the cache in step with the screen, so the
			// next read in onInitViewData sees the change.
			mACache.put("cache_message_notify_key", mMessageNotifyModel);
			break;
		case R.id.tv_switch_vibration:
			mMessageNotifyModel.vibration = mMessageNotifyModel.vibration ? false : true;
			mTvSwitchVibration.setText(mMessageNotifyModel.vibration ? R.string.message_switch_close : R.string.message_switch_open);
			mACache.put("cache_message_notify_key", mMessageNotifyModel);
			break;
		}
	}

}
