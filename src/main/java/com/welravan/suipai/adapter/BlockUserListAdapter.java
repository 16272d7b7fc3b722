/*
 * Binds blocked users to list rows, showing each user's avatar and name in the
 * adapter_block_user_list layout.
 */
package com.welravan.suipai.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.UserModel;

import java.util.List;

/**
 * 黑名单用户列表
 * 
 */
public class BlockUserListAdapter extends SuperAdapter<UserModel> {

    public BlockUserListAdapter(SuperActivity activity, List<UserModel> dataList) {
        super(activity, dataList, R.layout.adapter_block_user_list);
    }

    @Override
    public ViewHolder findViews(View rootView) {
        // The holder keeps the two looked-up views so that initView can fill them without
        // searching the row again.
        BaseViewHolder viewHolder = new BaseViewHolder();
        viewHolder.avatarIv = (ImageView) rootView.findViewById(R.id.user_avatar_iv);
        viewHolder.usernameTv = (TextView) rootView.findViewById(R.id.username_tv);
        return viewHolder;
    }

    @Override
    public void initView(int position, ViewHolder viewHolder) {
        BaseViewHolder baseViewHolder = (BaseViewHolder) viewHolder;
        UserModel model = mList.get(position);

        // Avatars go through the owning activity's mBigImageLoader, whose third constructor
        // argument is a fifth of the screen width, not through the loader built with 64.
        mActivity.mBigImageLoader.display(baseViewHolder.avatarIv, model.getAvatar());
        baseViewHolder.usernameTv.setText(model.getUserName());
    }

    private static class BaseViewHolder implements ViewHolder {
        ImageView avatarIv;
        TextView usernameTv;
    }
}
