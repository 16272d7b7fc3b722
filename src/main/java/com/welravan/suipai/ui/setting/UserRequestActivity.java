/*
 * Lists incoming friend requests for the signed-in user in a pull-to-refresh list. onInit creates
 * the backing list and its adapter, onFindViews sets up the title bar and the empty view, and
 * onCreate calls requestData once the layout is set. The response handler turns each entry into a
 * FriendModel and refreshes the adapter; an empty list, bad JSON or a failed request all go
 * through handlerFailure, which writes to the empty view or shows a toast.
 */
package com.welravan.suipai.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.UserRequestAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.FriendModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRequestActivity extends SuperActivity {

	private PullToRefreshListView mLv;
	private UserRequestAdapter mAdapter;
	private LinearLayout mEv;
	private ArrayList<FriendModel> mUserList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_request);
		// requestData's callbacks use mUserList and mAdapter from onInit and mEv from onFindViews,
		// so those hooks must have run before the reply arrives.
		requestData();
	}

	@Override
	public void onInit() {
		super.onInit();
		mUserList = new ArrayList<FriendModel>();
		mAdapter = new UserRequestAdapter(this, mUserList);
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		
		TextView tv = (TextView)findViewById(R.id.tv_title);
		tv.setText("好友请求");
		Button backTv = (Button)findViewById(R.id.btn_left);
		backTv.setOnClickListener(mBackClickListener);
		
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		
		mLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
		mEv = (LinearLayout) findViewById(R.id.ll_empty_view);
		// The list shows mEv whenever the adapter is empty; handlerFailure rewrites its children
		// to explain why.
		mLv.setEmptyView(mEv);

	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mLv.setAdapter(mAdapter);
	}

	private void requestData() {
		 // 发送请求
        RequestParams params = new RequestParams();
        // mUserModel must be non-null; settings sends nobody signed in to login instead.
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        ApiHttpRequest.requestApiByPost("ApiUser.getFriendRequestList", params, new ApiRequestHandler() {

            @Override
            public void handlerSuccess(JSONObject result)
            {
                try
                {
                    JSONArray list = result.getJSONArray("list");
                    // Example: a list of three entries adds three models and calls
                    // notifyDataSetChanged once; an empty array instead calls handlerFailure with
                    // code 200.
                    if (list.length() != 0) {
                    	for(int i = 0; i < list.length(); i++) {
                    		JSONObject obj = list.getJSONObject(i);
                    		FriendModel model = new FriendModel();
                    		model.setUid(obj.getInt("FromUid"));
                    		model.setUserName(obj.getString("UserName"));
                    		model.setAvatar(obj.getString("Avatar"));
                    		// The request's Message field is stored through setPfxChar.
                    		model.setPfxChar(obj.getString("Message"));
                    		model.setTime(obj.getString("Time"));
                    		// Models are appended to the same list the adapter holds, which is why
                    		// notifyDataSetChanged alone redraws the rows.
                    		mUserList.add(model);
                    	}
                    	mAdapter.notifyDataSetChanged();
                    	
                    } else {
                        handlerFailure(200, "没有好友请求");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A missing or mistyped field reports through handlerFailure with code 200 and
                    // the network-error text.
                    handlerFailure(200, getString(R.string.net_error));
                }
            }

            /**
             * 失败
             * 
             * @param code
             * @param msg
             */
            @Override
            public void handlerFailure(int code, String msg)
            {
                super.handlerFailure(code, msg);
                // With nothing listed, the reason goes into the empty view: its first child is
                // hidden and its second, a TextView, gets the text. With rows already shown, a
                // toast is used so the list stays visible.
                if (mUserList.size() == 0)
                {
                    // 显示空布局为加载失败
                    mEv.getChildAt(0).setVisibility(View.GONE);

                    // 修改提示
                    TextView tv = (TextView) mEv.getChildAt(1);
                    // Code -1 maps to the net_error text; other codes show msg as given.
                    if (code == -1)
                    {
                        tv.setText(R.string.net_error);
                    }
                    else
                    {
                        tv.setText(msg);
                    }
                }
                else
                {
                    if (code == -1)
                    {
                        Toast.makeText(getBaseContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
	}

}
