/*
 * Binds the chat list, where each row shows an entry's avatar, name, last message and time, plus a
 * marker image when the entry's flag is set. findViews collects the row views into a holder once,
 * and initView fills it for one position from mList. Tapping the avatar opens UserInfoActivity for
 * that entry's user id under the key userId.
 */
package com.welravan.suipai.adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.UserChatModel;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;

import java.util.List;

public class UserChatListAdapter extends SuperAdapter<UserChatModel> {

	public UserChatListAdapter(SuperActivity activity, List<UserChatModel> list) {
		super(activity, list, R.layout.adapter_user_chat_item);
	}

	/**
	 * Row views found once by findViews and handed back to initView, which casts them to this
	 * type.
	 */
	private class BaseViewHolder implements ViewHolder {
		ImageView avatarIv;
		public ImageView newIv;
		TextView nameTv;
		TextView msgTv;
		TextView timeTv;
	}

	@Override
	public ViewHolder findViews(View convertView) {
		BaseViewHolder holder = new BaseViewHolder();
		holder.avatarIv = (ImageView) convertView
				.findViewById(R.id.avatar_iv);
		holder.newIv = (ImageView) convertView.findViewById(R.id.iv_new);
		holder.nameTv = (TextView) convertView
				.findViewById(R.id.username_tv);
		holder.msgTv = (TextView) convertView
				.findViewById(R.id.msg_tv);
		holder.timeTv = (TextView) convertView
				.findViewById(R.id.time_tv);
		return holder;
	}

	@Override
	public void initView(int position, ViewHolder viewHolder) {
		final BaseViewHolder bh = (BaseViewHolder) viewHolder;
		final UserChatModel data = mList.get(position);
		
		mActivity.mBigImageLoader.display(bh.avatarIv, data.getAvatar());

		// Visibility is set in both directions on every bind, so the marker shows only while
		// isFlag is true and is hidden otherwise.
		bh.newIv.setVisibility(data.isFlag()?View.VISIBLE:View.GONE);
		bh.nameTv.setText(data.getUserName());
		bh.msgTv.setText(data.getMessage());
		bh.timeTv.setText(data.getLastTime());

		bh.avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putInt("userId", data.getUserId());
				IntentUtil.redirect(mActivity, UserInfoActivity.class, false,
						bundle);
			}
		});
	}
}
