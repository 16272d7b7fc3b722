/*
 * Binds the messages of one conversation and lays each one out on one of two sides depending on
 * who sent it. The constructor keeps the activity's logged-in user. initView compares each
 * message's sender id with that user's id and shows the from layout for others' messages and the
 * to layout for the user's own. It then fills only the visible side. On either side, a tap on the
 * avatar opens UserInfoActivity for the sender.
 */
package com.welravan.suipai.adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.UserChatMessageModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;

import java.util.List;

public class UserChatMessageAdapter extends SuperAdapter<UserChatMessageModel> {
    
    /**
     * Captured once in the constructor, so the activity must have a logged-in user when the
     * adapter is built, or initView fails on getUserId; a later change to activity.mUserModel is
     * not seen here.
     */
    private UserModel mUserModel;

    public UserChatMessageAdapter(SuperActivity activity, List<UserChatMessageModel> list) {
        super(activity, list, R.layout.adapter_user_chat_message_item);
        mUserModel = activity.mUserModel;
    }
    
    /**
     * Holds both the incoming and the outgoing half of a row; only one half is made visible per
     * message.
     */
    private class BaseViewHolder implements ViewHolder {
        TextView tvTime;
        LinearLayout llFromChat;
        ImageView ivFromAvatar;
        TextView tvFromMsg;
        LinearLayout llToChat;
        ImageView ivToAvatar;
        TextView tvToMsg;
    }

    @Override
    public ViewHolder findViews(View convertView) {
        BaseViewHolder holder = new BaseViewHolder();
        holder.tvTime = (TextView) convertView.findViewById(R.id.time_tv);
        holder.llFromChat = (LinearLayout) convertView.findViewById(R.id.ll_from_chat);
        holder.ivFromAvatar = (ImageView) convertView.findViewById(R.id.iv_from_avatar);
        holder.tvFromMsg = (TextView) convertView.findViewById(R.id.tv_from_msg);
        holder.llToChat = (LinearLayout) convertView.findViewById(R.id.ll_to_chat);
        holder.ivToAvatar = (ImageView) convertView.findViewById(R.id.iv_to_avatar);
        holder.tvToMsg = (TextView) convertView.findViewById(R.id.tv_to_msg);
        return holder;
    }

    @Override
    public void initView(int position, ViewHolder viewHolder) {
        final BaseViewHolder bh = (BaseViewHolder) viewHolder;
        final UserChatMessageModel data = mList.get(position);
        
        bh.tvTime.setText(data.getCreateTime());
        // A sender id that differs from the current user's marks an incoming message, and equal
        // ids mean the user sent it. Each branch sets both layouts' visibility, so the row's look
        // depends only on this message.
        if(data.getFromUserId()!=mUserModel.getUserId()){
            bh.llFromChat.setVisibility(View.VISIBLE);
            bh.llToChat.setVisibility(View.GONE);
            
            mActivity.mBigImageLoader.display(bh.ivFromAvatar,data.getFromAvatar());
            bh.tvFromMsg.setText(data.getMessage());
            bh.ivFromAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", data.getFromUserId());
                    IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
                }
            });
        }else{
            bh.llFromChat.setVisibility(View.GONE);
            bh.llToChat.setVisibility(View.VISIBLE);
            
            // On this side the sender is the current user, so the from avatar is the user's own
            // picture.
            mActivity.mBigImageLoader.display(bh.ivToAvatar,data.getFromAvatar());
            bh.tvToMsg.setText(data.getMessage());
            bh.ivToAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", data.getFromUserId());
                    IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
                }
            });
        }
    }

}
