/*
 * Edits a user's profile text fields: address, profession, school, interests and other. onInit
 * reads the current UserInfoModel from the intent extra userinfo, onFindViews fills the five
 * fields from it and wires the back and submit buttons, and a submit tap posts all fields to the
 * server under a progress dialog. On success it shows a toast and finishes; on failure it shows a
 * toast and stays.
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
import com.welravan.suipai.model.UserInfoModel;

import org.json.JSONObject;

public class UserInfoEditActivity extends SuperActivity
{
    /**
     * 地址
     */
    private EditText mEtAddress;
    
    /**
     * 职业
     */
    private EditText mEtProfession;
    
    /**
     * 学校
     */
    private EditText mEtSchool;
    
    /**
     * 兴趣
     */
    private EditText mEtIntest;
    
    /**
     * 其他
     */
    private EditText mEtOther;
    
    
    /**
     * Set only from the intent in onInit and read in onFindViews, so the caller must pass a
     * userinfo extra and onInit must run first.
     */
    private UserInfoModel mUserInfo;
    
    private Button mBtnLeft;
    private Button mBtnRight;
    private TextView mTvTitle;
    
    private Button mBtnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo_edit);
    }
    
    @Override
    public void onInit() {
    	super.onInit();
    	mUserInfo = (UserInfoModel)getIntent().getSerializableExtra("userinfo");
    }

    @Override
    public void onFindViews()
    {
        super.onFindViews();
    	mBtnLeft = (Button) findViewById(R.id.btn_left);
		mBtnRight = (Button) findViewById(R.id.btn_right);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		
		mBtnRight.setVisibility(View.GONE);
		mTvTitle.setText(R.string.edit_info);
		
    	mEtAddress = (EditText)findViewById(R.id.et_address);
    	mEtProfession = (EditText)findViewById(R.id.et_jobs);
    	mEtSchool = (EditText)findViewById(R.id.et_scholl);
    	mEtIntest = (EditText)findViewById(R.id.et_intrest);
    	mEtOther = (EditText)findViewById(R.id.et_other);
    	
    	mEtAddress.setText(mUserInfo.getAddress());
    	mEtProfession.setText(mUserInfo.getProfession());
    	mEtSchool.setText(mUserInfo.getSchool());
    	mEtIntest.setText(mUserInfo.getInterests());
    	mEtOther.setText(mUserInfo.getOther());
    	
    	mBtnLeft.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
		});
    	
    	mBtnSubmit.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Every field is sent as typed, empty ones included, along with the uid and sign
    			// of the signed-in user; mUserModel is dereferenced, so it must be non-null.
    			RequestParams params = new RequestParams();
    			params.put("uid", mUserModel.getUserId());
    			params.put("sign", mUserModel.getSign());
    			params.put("address", mEtAddress.getText().toString());
    			params.put("profession", mEtProfession.getText().toString());
    			params.put("interest", mEtIntest.getText().toString());
    			params.put("school", mEtSchool.getText().toString());
    			params.put("other", mEtOther.getText().toString());
    			
    			// Each tap builds its own dialog; the handler's callbacks capture this final local
    			// so they dismiss the one shown for their request.
    			final ProgressDialog mProgDialog = new ProgressDialog(UserInfoEditActivity.this);
    			mProgDialog.setMessage(getString(R.string.upload_loading));
    			mProgDialog.show();

    			ApiHttpRequest.requestApiByPost("ApiAccount.updateUserInfo", params, new ApiRequestHandler(UserInfoEditActivity.this) {

    				@Override
    				public void handlerSuccess(JSONObject result) {
    					// The same guard appears in all three callbacks: it dismisses only a
    					// dialog that still has a window and is showing, so whichever callback
    					// runs first closes it and the others do nothing.
    					if (mProgDialog != null && mProgDialog.getWindow() != null && mProgDialog.isShowing()) {
    						mProgDialog.dismiss();
    					}
    					Toast.makeText(getApplicationContext(), R.string.edit_success, Toast.LENGTH_SHORT).show();
    					UserInfoEditActivity.this.finish();
    				}
    				
    				@Override
    				public void onFinish() {
    					super.onFinish();
    					
    					if (mProgDialog != null && mProgDialog.getWindow() != null && mProgDialog.isShowing()) {
    						mProgDialog.dismiss();
    					}
    				}
    				
    				@Override
    				public void onFailure(Throwable error, String content) {
    					super.onFailure(error, content);
    					
    					// The failure toast sits inside the guard, so it appears only if the
    					// dialog was still showing when onFailure ran; if onFinish had already
    					// dismissed it, no toast is shown.
    					if (mProgDialog != null && mProgDialog.getWindow() != null && mProgDialog.isShowing()) {
    						mProgDialog.dismiss();
    						Toast.makeText(getApplicationContext(), R.string.edit_failed, Toast.LENGTH_SHORT).show();
    					}
    				}
    			});
    		}
    	});
    }
}
