/*
 * Lists friends with avatar, name and their getPfxChar text, and serves as a SectionIndexer so a
 * list can jump by letter. It has 27 sections: "#" first, then A to Z. A friend belongs to a
 * section when its getFirstChar matches the section character, ignoring case.
 */
package com.welravan.suipai.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.FriendModel;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;

import java.util.List;

public class FriendAdapter extends SuperAdapter<FriendModel> implements SectionIndexer {
    /**
     * A section index is a position in this string: 0 is "#", 1 is "A", 26 is "Z".
     */
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public FriendAdapter(SuperActivity activity, List<FriendModel> list) {
        super(activity, list, R.layout.adapter_friend_item);
    }

    @Override
    public ViewHolder findViews(View convertView) {
        BaseViewHolder holder = new BaseViewHolder();
        holder.avatarIv = (ImageView) convertView.findViewById(R.id.avatar_iv);
        holder.uNameTv = (TextView) convertView.findViewById(R.id.uname_tv);
        holder.msgTv = (TextView) convertView.findViewById(R.id.msg_tv);
        return holder;
    }

    @Override
    public void initView(int position, ViewHolder holder) {
        BaseViewHolder bh = (BaseViewHolder) holder;
        final FriendModel data = mList.get(position);
        mActivity.mBigImageLoader.display(bh.avatarIv, data.getAvatar());
        bh.uNameTv.setText(data.getUserName());
        bh.msgTv.setText(data.getPfxChar());

        bh.avatarIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("userId", data.getUid());
                IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
            }
        });
    }

    @Override
    public int getPositionForSection(int section) {
        // Walks back from the requested section to the nearest one that has a friend, and returns
        // that friend's first position in list order. Asking for "C" (3) with no C names but some
        // B names returns the first B row; with no match at all the result is 0. section must be
        // below 27, or charAt throws.
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                FriendModel data = (FriendModel) getItem(j);
                if ((mSections.charAt(i) + "").compareToIgnoreCase(data.getFirstChar()) == 0) {
                    return j;
                }
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the model from mList, which the section methods cast back to FriendModel.
        return mList.get(position);
    }

    @Override
    public int getSectionForPosition(int position) {
        FriendModel data = (FriendModel) getItem(position);
        // A first character "b" gives section 2; one matching no letter, such as a digit, falls
        // through to 0, the "#" section.
        for (int i = 0; i < mSections.length(); i++) {
            if ((mSections.charAt(i) + "").compareToIgnoreCase(data.getFirstChar()) == 0) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        // A new array of 27 one-character strings is built on each call.
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++) {
            sections[i] = String.valueOf(mSections.charAt(i));
        }
        return sections;
    }

    private class BaseViewHolder implements ViewHolder {
        ImageView avatarIv;
        TextView uNameTv;
        TextView msgTv;
    }
}
