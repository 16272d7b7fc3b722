/*
 * Builds the main settings screen: a title bar with both side buttons hidden and a list of rows,
 * each bound to this activity's onClick. onClick routes each row by view id, sending signed-out
 * users to login for the account, friend-request and block-list rows, opening other screens or web
 * pages for the rest, and for logout clearing the stored user before going to login. Key presses
 * are handed to the parent activity.
 */
package com.welravan.suipai.ui.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welravan.suipai.IApplication;
import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.ui.social.BlockUserListActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;

/** 设置主界面 */
public class SettingActivity extends SuperActivity implements View.OnClickListener {

	private RelativeLayout mAccountInfoBtn;
	private Button mBtnLeft;
	private Button mBtnRight;
	private TextView mTvTitle;

	// 注销按钮
	private RelativeLayout mLogoutBtn;
	/**
	 * Each RelativeLayout field is a clickable settings row found in onFindViews and wired in
	 * onBindListener.
	 */
	private RelativeLayout mAccountManagerBtn;
	private RelativeLayout mMessageNotifyBtn;
	private RelativeLayout mOfficeWeiboBtn;
	private RelativeLayout mFeedBackBtn;
	private RelativeLayout mRateBtn;
	private RelativeLayout mAboutBtn;
	private RelativeLayout mUserRequestBtn;
	private RelativeLayout mBlockUserBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		mBtnLeft = (Button) findViewById(R.id.btn_left);
		mBtnRight = (Button) findViewById(R.id.btn_right);
		mTvTitle = (TextView) findViewById(R.id.tv_title);

		//设置隐藏左右按钮
		mBtnLeft.setVisibility(View.GONE);
		mBtnRight.setVisibility(View.GONE);
			
		//设置标题
		mTvTitle.setText(R.string.tab_menu_setting);
		
		// 账号详情按钮
		mAccountInfoBtn = (RelativeLayout) findViewById(R.id.account_info_rl);
		// 账号管理按钮
		mAccountManagerBtn = (RelativeLayout) findViewById(R.id.account_manager_rl);
		// 好友请求按钮
		mUserRequestBtn = (RelativeLayout)findViewById(R.id.user_request_rl);
		// The block-list row follows the same pattern as friend requests: found here, bound in
		// onBindListener, and gated on sign-in in onClick.
		mBlockUserBtn = (RelativeLayout) findViewById(R.id.block_user_rl);
		//消息提醒按钮
		mMessageNotifyBtn = (RelativeLayout)findViewById(R.id.message_notify_rl);
		// 官方微博按钮
		mOfficeWeiboBtn = (RelativeLayout) findViewById(R.id.office_weibo_rl);
		// 意见反馈按钮
		mFeedBackBtn = (RelativeLayout) findViewById(R.id.feed_back_rl);
		// 给随拍评分按钮
		mRateBtn = (RelativeLayout) findViewById(R.id.rate_rl);
		// 关于按钮
		mAboutBtn = (RelativeLayout) findViewById(R.id.about_rl);
		// 注销按钮
		mLogoutBtn = (RelativeLayout) findViewById(R.id.logout_rl);
	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		// 账号详情按钮，点击后跳转至UserInfoActivity（未登录时跳转至LoginActivity）
		mAccountInfoBtn.setOnClickListener(this);
		// 账号管理按钮，未登录时点击跳转至LoginActivity
		mAccountManagerBtn.setOnClickListener(this);
		//好友请求按钮
		mUserRequestBtn.setOnClickListener(this);
		mBlockUserBtn.setOnClickListener(this);
		//消息提醒设置按钮
		mMessageNotifyBtn.setOnClickListener(this);
		// 官方微博按钮，点击官方微博按钮后，跳转至随拍官方微博
		mOfficeWeiboBtn.setOnClickListener(this);
		// 意见反馈按钮，点击意见反馈按钮后，跳转到FeedbackActivity
		mFeedBackBtn.setOnClickListener(this);
		// 给随拍评分按钮
		mRateBtn.setOnClickListener(this);
		// 关于按钮，点击关于按钮后，跳转到AboutActivity
		mAboutBtn.setOnClickListener(this);
		// 注销按钮，点击注销按钮后，跳转到LoginActivity
		mLogoutBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 账号详情按钮
		case R.id.account_info_rl:
			// A null mUserModel means nobody is signed in; otherwise the user's id travels to
			// UserInfoActivity in the bundle under userId.
			if (mUserModel == null) {
				IntentUtil.redirect(this, LoginActivity.class, false, null);
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("userId", mUserModel.getUserId());
				IntentUtil.redirect(this, UserInfoActivity.class, false, bundle);
			}
			break;
		// 账号管理按钮
		case R.id.account_manager_rl:
			if (mUserModel == null) {
				IntentUtil.redirect(this, LoginActivity.class, false, null);
			}
			break;
		// 好友请求按钮
		case R.id.user_request_rl:
			// Friend requests and the block list are the signed-in user's, so, as for the account
			// pages, nobody signed in goes to login instead.
			if (mUserModel == null) {
				IntentUtil.redirect(this, LoginActivity.class, false, null);
			} else {
				IntentUtil.redirect(this, UserRequestActivity.class, false, null);
			}
			break;
		case R.id.block_user_rl:
			if (mUserModel == null) {
				IntentUtil.redirect(this, LoginActivity.class, false, null);
			} else {
				IntentUtil.redirect(this, BlockUserListActivity.class, false, null);
			}
			break;
		//消息提醒设置按钮
		case R.id.message_notify_rl:
			// This row and those below it open their targets without checking for a signed-in
			// user.
			IntentUtil.redirect(this, MessageNotifyActivity.class, false, null);
			break;
		// 官方微博按钮
		case R.id.office_weibo_rl:
			// The official page and the rating link open through IntentUtil.openUrl rather than a
			// screen of this app.
			IntentUtil.openUrl(this, "http://social.example/official");
			break;
		// 意见反馈按钮
		case R.id.feed_back_rl:
			IntentUtil.redirect(this, FeedbackActivity.class, false, null);
			break;
		// 为随拍评分按钮
		case R.id.rate_rl:
			IntentUtil.openUrl(this, "https://play.google.com/store");
			break;
		// 关于按钮
		case R.id.about_rl:
			IntentUtil.redirect(this, AboutActivity.class, false, null);
			break;
		// 注销按钮
		case R.id.logout_rl:
			// Logout clears the user in three places, the field, the cache entry cache_user_key
			// and the application object, so the cache and the application agree with this screen.
			if (mUserModel != null) {
				// 置空用户model
				mUserModel = null;
				// 写入到ACache
				mACache.put("cache_user_key", mUserModel);

				IApplication app = (IApplication) getApplication();
				app.setUserModel(mUserModel);
			}
			// The redirect to login runs even when nobody was signed in; the true flag passed here
			// differs from the other redirects, which all pass false.
			IntentUtil.redirect(this, LoginActivity.class, true, null);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events are forwarded to the parent activity, so this screen relies on being hosted
		// inside one for back and other keys.
		return getParent().onKeyDown(keyCode, event);
	}

}
