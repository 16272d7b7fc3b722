/*
 * Shows a list of comments, each with its avatar, user name, text and time, and tapping the avatar
 * opens the commenter's profile. findViews caches the four views in a holder, and initView fills
 * them from the comment at the given position using the inherited mList and mActivity.
 */
package com.welravan.suipai.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.CommentModel;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;

import java.util.List;

public class CommentAdapter extends SuperAdapter<CommentModel> {

    public CommentAdapter(SuperActivity activity, List<CommentModel> list) {
        super(activity, list, R.layout.adapter_comment_item);
    }

    @Override
    public ViewHolder findViews(View convertView) {
        BaseViewHolder holder = new BaseViewHolder();
        holder.avatarIv = (ImageView) convertView.findViewById(R.id.avatar_iv);
        holder.nameTv = (TextView) convertView.findViewById(R.id.username_tv);
        holder.msgTv = (TextView) convertView.findViewById(R.id.msg_tv);
        holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
        return holder;
    }

    @Override
    public void initView(int position, ViewHolder holder) {
        BaseViewHolder bh = (BaseViewHolder) holder;
        final CommentModel data = mList.get(position);
        mActivity.mImageLoader.display(bh.avatarIv, data.getAvatar());
        bh.nameTv.setText(data.getUserName());
        bh.msgTv.setText(data.getContent());
        bh.timeTv.setText(data.getCreateTime());

        // A fresh listener on each bind captures this row's comment, so a recycled row opens the
        // right profile, passing the user id under "userId".
        bh.avatarIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("userId", data.getUserId());
                IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
            }
        });
    }

    private class BaseViewHolder implements ViewHolder {
        ImageView avatarIv;
        TextView nameTv;
        TextView msgTv;
        TextView timeTv;
    }
}
