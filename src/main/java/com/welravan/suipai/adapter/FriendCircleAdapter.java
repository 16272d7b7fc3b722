/*
 * Shows friends as avatar, name and age, coloring the name by the sex field, with avatars loaded
 * through the activity's big-image loader.
 */
package com.welravan.suipai.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.FriendModel;

import java.util.List;

public class FriendCircleAdapter extends SuperAdapter<FriendModel> {
    private SuperActivity mActivity;

    public FriendCircleAdapter(SuperActivity activity, List<FriendModel> list) {
        super(activity, list, R.layout.adapter_friend_circle_item);
        mActivity = activity;
    }

    @Override
    public ViewHolder findViews(View convertView) {
        BaseViewHolder holder = new BaseViewHolder();
        holder.avatarIv = (ImageView) convertView.findViewById(R.id.avatar_iv);
        holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
        holder.ageTv = (TextView) convertView.findViewById(R.id.age_tv);
        return holder;
    }

    @Override
    public void initView(int position, ViewHolder holder) {
        BaseViewHolder bh = (BaseViewHolder) holder;
        FriendModel data = mList.get(position);
        mActivity.mBigImageLoader.display(bh.avatarIv, data.getAvatar());
        bh.nameTv.setText(data.getUserName());
        // Sex 1 gives pt_blue, 2 gives pt_pink and any other value white; the color is set on each
        // bind so a recycled row does not keep a previous friend's color.
        int textColor = R.color.white;
        if (data.getSex() == 1) {
            textColor = R.color.pt_blue;
        } else if (data.getSex() == 2) {
            textColor = R.color.pt_pink;
        }
        bh.nameTv.setTextColor(mActivity.getResources().getColor(textColor));
        // An age of 25 shows as "25岁".
        bh.ageTv.setText(data.getAge() + "岁");
    }

    private class BaseViewHolder implements ViewHolder {
        ImageView avatarIv;
        TextView nameTv;
        TextView ageTv;
    }
}
