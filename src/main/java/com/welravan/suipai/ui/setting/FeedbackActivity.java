/*
 * Lets a signed-in user send a piece of feedback text to the server. onInit builds the progress
 * dialog, onFindViews and onInitViewData set up the title bar with a send button, and a tap on
 * send checks the text and calls sendFeedback. The request's handler shows the server's reply and
 * closes the screen on success, shows a message on failure, and hides the dialog once the request
 * finishes.
 */
package com.welravan.suipai.ui.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends SuperActivity implements View.OnClickListener {

	private Button mBackBtn;
	private TextView mTvTitle;
	private Button mSendBtn;

	private EditText mEtFeedback;
	private ProgressDialog mProgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
	}
	
	@Override
	public void onInit() {
		super.onInit();
		mProgDialog = new ProgressDialog(this);
		mProgDialog.setMessage(getString(R.string.send_loading));
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		mBackBtn = (Button) findViewById(R.id.btn_left);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mSendBtn = (Button) findViewById(R.id.btn_right);

		mEtFeedback = (EditText) findViewById(R.id.et_feedback);
	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();
		mBackBtn.setOnClickListener(mBackClickListener);
		mTvTitle.setText(R.string.ac_setting_feedback);
		mSendBtn.setText("发送");
		mSendBtn.setTextColor(getResources().getColor(R.color.white));
		mSendBtn.setBackgroundResource(R.drawable.btn_deep_blue_item_all_corner);
	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mSendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			// Only a zero-length text is refused; text made only of spaces is still sent.
			if (mEtFeedback.getText().length() == 0) {
				Toast.makeText(getBaseContext(), R.string.empty_chat_content, Toast.LENGTH_SHORT).show();
				break;
			}
			sendFeedback(mEtFeedback.getText().toString());

			break;

		}
	}

	private void sendFeedback(String content) {
		mProgDialog.show();
		RequestParams params = new RequestParams();
		// mUserModel is dereferenced here, so a user must be signed in; uid and sign identify that
		// user to the server.
		params.put("uid", mUserModel.getUserId());
		params.put("sign", mUserModel.getSign());
		params.put("content", content);
		ApiHttpRequest.requestApiByPost("ApiCommon.feedback", params, new ApiRequestHandler(this) {
			@Override
			public void handlerSuccess(JSONObject result) {
				try {
					// The toast shows the server's errormsg text even on success; if that key is
					// missing, getString throws and the failure toast runs instead, leaving the
					// screen open.
					Toast.makeText(FeedbackActivity.this, result.getString("errormsg"), Toast.LENGTH_SHORT).show();
					FeedbackActivity.this.finish();
				} catch (JSONException e) {
					Toast.makeText(FeedbackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void handlerFailure(int code, String msg) {
				super.handlerFailure(code, msg);
				// A code of -1 gets the local network-error text; any other code shows the message
				// passed in.
				if (code == -1) {
					Toast.makeText(getBaseContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish hides the dialog whatever the outcome.
				mProgDialog.dismiss();
			}
		});
	}
}
