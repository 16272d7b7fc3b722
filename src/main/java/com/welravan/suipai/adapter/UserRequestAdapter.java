/*
 * Lists incoming friend requests with the requester's avatar, name and request time, plus an
 * accept button on each row. findViews collects the row views into a holder, and initView fills it
 * for one position from mList. Pressing the button posts ApiUser.passFriendRequest for that
 * requester and shows the server's errormsg as a toast, while the list itself is left unchanged.
 */
package com.welravan.suipai.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.FriendModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRequestAdapter extends SuperAdapter<FriendModel> {

	public UserRequestAdapter(SuperActivity activity, List<FriendModel> list) {
		super(activity, list, R.layout.adapter_user_request);
	}
	/**
	 * Row views looked up once in findViews and cast back to this type in initView.
	 */
	private static class BaseViewHolder implements ViewHolder {
		ImageView avatarIv;
		TextView usernameTv;
		TextView timeTv;
		Button okBtn;
	}

	@Override
	public ViewHolder findViews(View convertView) {
		BaseViewHolder holder = new BaseViewHolder();
		holder.avatarIv = (ImageView) convertView
				.findViewById(R.id.user_avatar_iv);
		holder.usernameTv = (TextView) convertView
				.findViewById(R.id.username_tv);
		holder.timeTv = (TextView) convertView
				.findViewById(R.id.request_time_tv);
		holder.okBtn = (Button) convertView.findViewById(R.id.ok_btn);
		return holder;
	}

	@Override
	public void initView(int position, ViewHolder viewHolder) {
		final BaseViewHolder bh = (BaseViewHolder) viewHolder;
		final FriendModel data = mList.get(position);

		mActivity.mBigImageLoader.display(bh.avatarIv,data.getAvatar());
		bh.usernameTv.setText(data.getUserName());
		bh.timeTv.setText(data.getTime());

		bh.okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestParams params = new RequestParams();
				// The current user's uid and sign identify who accepts, and userid is the
				// requester's uid, so mActivity.mUserModel must be set when the button is pressed.
				params.put("uid", mActivity.mUserModel.getUserId());
				params.put("sign", mActivity.mUserModel.getSign());
				params.put("userid", data.getUid());
				ApiHttpRequest.requestApiByPost(
						"ApiUser.passFriendRequest", params,
						new ApiRequestHandler(mActivity) {
							@Override
							public void handlerSuccess(JSONObject result) {
								// If errormsg is absent, getString throws and the catch falls back
								// to the shared net_error message.
								try {
									Toast.makeText(
											mActivity,
											result.getString("errormsg"), Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(mActivity, R.string.net_error,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});
	}
}
