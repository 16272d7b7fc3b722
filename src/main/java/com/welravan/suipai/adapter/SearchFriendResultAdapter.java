/*
 * Binds friend search results to list rows and lets the user open a result's profile or send it a
 * friend request. The base adapter is given the row layout. findViews looks up the row's views
 * once into a holder, and initView fills that holder for one position from mList. Tapping the
 * avatar opens UserInfoActivity with the result's uid under the key userId. Tapping the add button
 * goes through AddClickListenr, which sends the request only when a user is logged in.
 */
package com.welravan.suipai.adapter;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表适配器
 * 
 */
public class SearchFriendResultAdapter extends SuperAdapter<FriendModel> {

	public SearchFriendResultAdapter(SuperActivity activity, ArrayList<FriendModel> list) {
		super(activity, list, R.layout.adapter_friend_search_result_item);
	}

	/**
	 * Holds the row views found in findViews; initView casts the holder back to this type, so
	 * findViews must return it.
	 */
	static class BaseViewHolder implements ViewHolder {

		TextView nameTv;
		TextView pfxCharTv;
		Button addBtn;
		ImageView avatarIv;

	}

	@Override
	public ViewHolder findViews(View convertView) {
		BaseViewHolder holder = new BaseViewHolder();
		holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
		holder.pfxCharTv = (TextView) convertView.findViewById(R.id.pfxChar_tv);
		holder.addBtn = (Button) convertView.findViewById(R.id.add_btn);
		holder.avatarIv = (ImageView) convertView.findViewById(R.id.avatar_iv);
		return holder;
	}

	@Override
	public void initView(int position, ViewHolder viewHolder) {

		final BaseViewHolder holder = (BaseViewHolder) viewHolder;
		final FriendModel model = mList.get(position);

		holder.nameTv.setText(model.getUserName());
		mActivity.mBigImageLoader.display(holder.avatarIv,model.getAvatar());
		
		// An empty or null prefix is replaced by a fixed placeholder so the label is never blank;
		// otherwise the text is shown in upper case, for example "a" becomes "A".
		String pfxc = model.getPfxChar();
		if(TextUtils.isEmpty(pfxc)){
			pfxc = "无";
		}
		holder.pfxCharTv.setText(pfxc.toUpperCase());
		 
		holder.avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("userId", model.getUid());
				IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
			}
		});

		// A new listener on each bind captures this position's model, so a tap always acts on the
		// data the row currently shows.
		holder.addBtn.setOnClickListener(new AddClickListenr(model));
	}

	/**
	 * 添加好友事件
	 * 
	 */
	private class AddClickListenr implements View.OnClickListener {

		private FriendModel model;

		public AddClickListenr(FriendModel friend) {
			this.model = friend;
		}

		@Override
		public void onClick(View v) {

			// With no logged-in user there is no uid or sign to send, so the tap redirects to
			// LoginActivity instead of posting.
			if (mActivity.mUserModel == null) {
				IntentUtil.redirect(mActivity, LoginActivity.class, false,
						null);
			} else {
				// The request carries the current user's uid and sign, plus the target's uid under
				// the key userid.
				RequestParams params = new RequestParams();
				params.put("uid", mActivity.mUserModel.getUserId());
				params.put("userid", model.getUid());
				params.put("sign", mActivity.mUserModel.getSign());
				ApiHttpRequest.requestApiByPost("ApiUser.addFriendRequest",
						params, new ApiRequestHandler(mActivity) {
							@Override
							public void handlerSuccess(JSONObject result) {
								try {
									// The server's errormsg is shown for any reply handled here;
									// if that key is missing, getString throws and the catch shows
									// a generic failure message instead.
									Toast.makeText(mActivity,
											result.getString("errormsg"),
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(mActivity, "添加失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		}
	}
}
