/*
 * Registration screen. The register button's listener checks the e-mail pattern, a non-empty
 * nickname, a password of at least two characters, and a matching confirmation. It then shows a
 * progress dialog and posts all four values to ApiAccount.reg. On success, the returned uid, name
 * and sign become a UserModel, which is cached, set on the application, and followed by a redirect
 * to IndexActivity.
 */
package com.welravan.suipai.ui.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 * 注册
 * 
 */
public class RegActivity extends SuperActivity {
	private static final String EMAIL_PATTEAN = "^[a-zA-Z\\d][\\w-.]{2,31}@(?:[a-zA-Z\\d][a-zA-Z\\d-]{0,30}[a-zA-Z\\d]\\.){1,4}[a-zA-Z]{2,4}$";
	private Button mBackBtn, mRegBtn;
	private TextView mTitleTv;
	private EditText mMailEt, mNickEt, mPwdEt, mCfmPwdEt;
	/**
	 * Checks run in order. The first failure shows a toast, focuses that field and returns, so
	 * each click reports at most one problem.
	 */
	private View.OnClickListener regBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String email = mMailEt.getText().toString();
			// matches needs the whole string to fit, and nothing is trimmed, so a stray space
			// fails.
			if (!email.matches(EMAIL_PATTEAN)) {
				Toast.makeText(RegActivity.this, R.string.invalid_email,
						Toast.LENGTH_SHORT).show();
				mMailEt.requestFocus();
				return;
			}

			String nick = mNickEt.getText().toString();
			// isEmpty accepts a nickname made only of spaces.
			if (TextUtils.isEmpty(nick)) {
				Toast.makeText(RegActivity.this, R.string.nick_name_cannot_empty,
						Toast.LENGTH_SHORT).show();
				mNickEt.requestFocus();
				return;
			}

			String pwd = mPwdEt.getText().toString();
			if (pwd.length() < 2) {
				Toast.makeText(RegActivity.this, R.string.pwd_length_error,
						Toast.LENGTH_SHORT).show();

				mPwdEt.requestFocus();
				return;
			}

			String cfmPwd = mCfmPwdEt.getText().toString();
			// The comparison is exact and case-sensitive, and it runs only after the password
			// length passes.
			if (!cfmPwd.equals(pwd)) {

				Toast.makeText(RegActivity.this, R.string.verify_pwd_error,
						Toast.LENGTH_SHORT).show();
				mCfmPwdEt.requestFocus();
				return;
			}

			mRegProgDialog.show();
			// Both passwords are sent, and they are already equal at this point.
			doReg(email, nick, pwd, cfmPwd);
		}

	};

	/**
	 * Declared after the listener, but the listener reads it only on a click, after onCreate has
	 * assigned it.
	 */
	private ProgressDialog mRegProgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);

		mRegProgDialog = new ProgressDialog(this);
		mRegProgDialog.setMessage(getString(R.string.reg_ing));
	}

	@Override
	public void onFindViews() {
		super.onFindViews();

		mBackBtn = (Button) findViewById(R.id.btn_left);
		mTitleTv = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.btn_right).setVisibility(View.GONE);

		mRegBtn = (Button) findViewById(R.id.reg_btn);
		mMailEt = (EditText) findViewById(R.id.mail_et);
		mNickEt = (EditText) findViewById(R.id.nick_et);
		mPwdEt = (EditText) findViewById(R.id.pwd_et);
		mCfmPwdEt = (EditText) findViewById(R.id.cfm_pwd_et);
	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();
		mTitleTv.setText(R.string.reg);
	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		// mBackClickListener is inherited from SuperActivity.
		mBackBtn.setOnClickListener(mBackClickListener);
		mRegBtn.setOnClickListener(regBtnClickListener);
	}
	

	private void doReg(String email, String name, String pwd, String cfmPwd) {

		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("name", name);
		params.put("pwd", pwd);
		params.put("vpwd", cfmPwd);

		
		ApiHttpRequest.requestApiByPost("ApiAccount.reg", params,
				new ApiRequestHandler(this) {

					@Override
					public void handlerSuccess(JSONObject result) {
						try {
							// No avatar is read here, so the cached UserModel has no avatar set,
							// unlike the one from LoginActivity.
							JSONObject info = result.getJSONObject("info");

							int uid = info.getInt("Uid");
							String uname = info.getString("Name");
							String sign = info.getString("Sign");

							UserModel user = new UserModel();
							user.setUserId(uid);
							user.setUserName(uname);
							user.setSign(sign);

							// Uses the same cache key as LoginActivity, so a newly registered user
							// is stored like a logged-in one.
							mACache.put("cache_user_key", user);
							
							IApplication app = (IApplication) getApplication();
							app.setUserModel(user);

							Toast.makeText(getBaseContext(), R.string.reg_suc,
									Toast.LENGTH_SHORT).show();

							IntentUtil.redirect(RegActivity.this,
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
						// Dismissed here whatever the outcome, including when the JSON parse
						// fails.
						mRegProgDialog.dismiss();
					}

				});
	}
}
