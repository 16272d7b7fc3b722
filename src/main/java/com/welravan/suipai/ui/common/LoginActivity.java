/*
 * Login screen. It checks the phone and password lengths, posts them to ApiAccount.login, and on
 * success builds a UserModel from the "info" object. The model goes into the cache under
 * cache_user_key and onto the application, and the screen then redirects to IndexActivity. The
 * register text opens RegActivity. onBindListener attaches listeners to the views that onFindViews
 * looks up, so onFindViews must run first.
 */
package com.welravan.suipai.ui.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.IApplication;
import com.welravan.suipai.IndexActivity;
import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.util.IntentUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SuperActivity implements View.OnClickListener {

	private Button mLoginBtn;
	private TextView mRegBtn;
	private EditText mMobNumEt, mPwdEt;
	/**
	 * Created in onCreate, shown just before the request, and dismissed by the handler's onFinish.
	 */
	private ProgressDialog mLoginProgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mLoginProgDialog = new ProgressDialog(this);
		mLoginProgDialog.setMessage(getString(R.string.login_ing));
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mRegBtn = (TextView) findViewById(R.id.reg_btn);
		mMobNumEt = (EditText) findViewById(R.id.mobile_num_et);
		mPwdEt = (EditText) findViewById(R.id.pwd_et);

	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();

	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mLoginBtn.setOnClickListener(this);
		mRegBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login_btn:

			String phone = mMobNumEt.getText().toString();
			// Only the length is checked: "1" is rejected, and any text of two or more characters
			// passes, digits or not.
			if (phone.length() < 2) {
				mMobNumEt.setError("手机号码格式不正确");
				mMobNumEt.requestFocus();

			} else {
				String pwd = mPwdEt.getText().toString();
				// The password is checked only after the phone passes, so at most one field error
				// shows per click.
				if (pwd.length() < 2) {
					mPwdEt.setError("密码长度不正确");
					mPwdEt.requestFocus();
				} else {
					mLoginProgDialog.show();
					doLogin(phone, pwd);
				}
			}
			break;
		case R.id.reg_btn:
			IntentUtil.redirect(LoginActivity.this, RegActivity.class, false,
					null);
			break;
		}
	}

	private void doLogin(String mobNum, String pwd) {
		RequestParams params = new RequestParams();
		params.put("name", mobNum);
		params.put("pwd", pwd);
		ApiHttpRequest.requestApiByPost("ApiAccount.login", params,
				new ApiRequestHandler(this) {

					@Override
					public void handlerSuccess(JSONObject result) {
						try {
							// All four fields are required. A missing one throws JSONException,
							// which is only printed, so the user stays on this screen and is not
							// logged in.
							JSONObject info = result.getJSONObject("info");

							int uid = info.getInt("Uid");
							String uname = info.getString("Name");
							String avatar = info.getString("Avatar");
							String sign = info.getString("Sign");

							UserModel user = new UserModel();
							user.setUserId(uid);
							user.setUserName(uname);
							user.setAvatar(avatar);
							user.setSign(sign);

							// Uses the same cache key as RegActivity, so a stored user looks the
							// same whichever screen created it.
							mACache.put("cache_user_key", user);

							IApplication app = (IApplication) getApplication();
							// MessageService's heartbeat reads the application's user model
							// through getUserModel and stops polling while it is null.
							app.setUserModel(user);

							Toast.makeText(getBaseContext(), R.string.login_suc,
									Toast.LENGTH_SHORT).show();

							IntentUtil.redirect(LoginActivity.this,
									IndexActivity.class, true, null);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void handlerFailure(int code, String msg) {
						super.handlerFailure(code, msg);
						// The server's refusal (or the network error text) is shown to the user.
						Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						mLoginProgDialog.dismiss();
					}

				});
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key clears the application's start flag, and the event is still passed to
		// super, so default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			IApplication.setStart(false);
		}

		return super.onKeyDown(keyCode, event);
	}


}
