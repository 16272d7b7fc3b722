/*
 * Binds topic feed rows. Each TopicModel becomes an avatar, name, time and text, with the text cut
 * to 100 characters and a toggle to show it all. Each row also has a picture grid, a
 * like/comment/forward bar and, when enabled, a line of likers' names and inline comment previews.
 * initView fills the views that findViews caches in a BaseViewHolder, and puts on each action view
 * the tag that the shared mInteractOnClickListener later reads back, so tag types and view IDs
 * must stay in step. Likes and deletions are ApiHttpRequest posts carrying the current user's id
 * and sign. A like updates the row's model and views in place, while a deletion removes the topic
 * from the list and refreshes the adapter. Topics with id -1 are placeholders whose content views
 * are hidden.
 */
package com.welravan.suipai.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.CommentModel;
import com.welravan.suipai.model.TopicModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.social.CommentActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.util.UiHelper;
import com.welravan.suipai.widget.CommonDialog;
import com.welravan.suipai.widget.WeiboImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends SuperAdapter<TopicModel> {
    private SuperActivity mActivity;
    /**
     * The same list object that is also handed to the superclass; deleteTopic removes from it
     * before calling notifyDataSetChanged.
     */
    private List<TopicModel> mList;
    /**
     * When false, the liker-name line and comment previews stay hidden even if the topic carries
     * likers or comments.
     */
    private boolean mShowComment;

    public CategoryAdapter(SuperActivity activity, List<TopicModel> list, boolean showComment) {
        super(activity, list, R.layout.adapter_category_item);
        mActivity = activity;
        mList = list;
        mShowComment = showComment;
    }

    @Override
    public ViewHolder findViews(View convertView) {
        // Looks up each row child once by ID; every field set here is read again in initView, so a
        // view added to the layout needs a field in BaseViewHolder and a lookup here.
        BaseViewHolder holder = new BaseViewHolder();
        holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_img);
        holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
        holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
        holder.tvAll = (TextView) convertView.findViewById(R.id.tv_all);
        holder.wivPics = (WeiboImageView) convertView.findViewById(R.id.wiv_pics);

        holder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
        holder.llLike = (LinearLayout) convertView.findViewById(R.id.ll_like);
        holder.ivLike = (ImageView) convertView.findViewById(R.id.iv_like);
        holder.tvLike = (TextView) convertView.findViewById(R.id.tv_like);
        holder.llComment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
        holder.llForward = (LinearLayout) convertView.findViewById(R.id.ll_forward);
        holder.llDigg = (LinearLayout) convertView.findViewById(R.id.ll_digged);
        holder.llCommentContent = (LinearLayout) convertView.findViewById(R.id.ll_comment_content);
        return holder;
    }

    @Override
    public void initView(int position, final ViewHolder holder) {
        // Rows are reused, so both branches below set visibility for the content views; leaving
        // one out lets a recycled row keep the previous topic's state.
        final TopicModel data = mList.get(position);
        final BaseViewHolder bHolder = (BaseViewHolder) holder;

        if (data.getId() != -1) {
            final String content = data.getContent();
            String tmp = content;
            // Text longer than 100 characters shows the "all" toggle and only its first 100
            // characters: 150 characters give a 100-character summary, while exactly 100 shows the
            // whole text with no toggle.
            if (content.length() > 100) {
                bHolder.tvAll.setVisibility(View.VISIBLE);
                tmp = content.substring(0, 100);
            } else {
                bHolder.tvAll.setVisibility(View.GONE);
            }
            // Held in final locals so the toggle listener below can capture both the full text and
            // the summary.
            final String contentSummary = tmp;

            mActivity.mImageLoader.display(bHolder.ivImg, data.getAvatar());
            bHolder.tvName.setText(data.getUserName());
            bHolder.tvTime.setText(data.getCreateTime());
            bHolder.tvContent.setText(contentSummary);
            bHolder.wivPics.inflate(mActivity.mBigImageLoader, data.getPics());
            bHolder.ivLike.setImageResource(data.isDigg() ? R.drawable.icon_liked : R.drawable.icon_like);

            // A count of zero or less shows the bare label; a count of 5 shows "5赞".
            bHolder.tvLike.setText(data.getDiggCount() <= 0 ? "赞" : (data.getDiggCount() + "赞"));

            bHolder.tvName.setVisibility(View.VISIBLE);
            bHolder.tvTime.setVisibility(View.VISIBLE);
            bHolder.tvContent.setVisibility(View.VISIBLE);
            bHolder.wivPics.setVisibility(View.VISIBLE);

            // Tag types are fixed by mInteractOnClickListener: the avatar holds the author uid and
            // the comment bar the topic id, both as Integer, while delete, like and forward hold
            // the TopicModel itself; changing one side without the other gives a
            // ClassCastException on tap.
            bHolder.ivImg.setTag(data.getUid());
            bHolder.tvDelete.setTag(data);
            bHolder.llLike.setTag(data);
            bHolder.llComment.setTag(data.getId());
            bHolder.llForward.setTag(data);

            bHolder.ivImg.setVisibility(View.VISIBLE);

            // The delete control shows only on topics whose uid equals the signed-in user's id.
            if (mActivity.mUserModel.getUserId() == data.getUid()) {
                bHolder.tvDelete.setVisibility(View.VISIBLE);
            } else {
                bHolder.tvDelete.setVisibility(View.GONE);
            }
            bHolder.llLike.setVisibility(View.VISIBLE);
            bHolder.llComment.setVisibility(View.VISIBLE);
            bHolder.llForward.setVisibility(View.VISIBLE);

            // 显示赞
            if (data.getDiggUser().size() > 0 && mShowComment) {
                bHolder.llDigg.setVisibility(View.VISIBLE);
                // Cleared first because a recycled row may still hold names added for the topic it
                // showed before.
                bHolder.llDigg.removeAllViews();

                // At most two names are listed; the suffix chosen below reflects whether there
                // were more.
                int len = data.getDiggUser().size();
                if (len > 2)
                    len = 2;
                for (int i = 0; i < len; i++) {
                    final UserModel user = data.getDiggUser().get(i);
                    TextView tv = new TextView(mActivity);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(params);
                    tv.setText(user.getUserName());
                    tv.setTextColor(Color.parseColor("#4869A9"));
                    // Each name opens that liker's profile, passing the user id under "userId".
                    tv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("userId", user.getUserId());
                            IntentUtil.redirect(mActivity, UserInfoActivity.class, false,
                                    bundle);
                        }
                    });
                    bHolder.llDigg.addView(tv);

                    // 两个点赞人的姓名之间加顿号
                    if (i == 0 && len > 1) {
                        TextView tv1 = new TextView(mActivity);
                        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        tv1.setLayoutParams(params1);
                        tv1.setText("、");
                        bHolder.llDigg.addView(tv1);
                    }
                }
                // More than two likers switch to the longer suffix: five likers give "A、B等人觉得很赞",
                // with only the first two names shown.
                if (data.getDiggUser().size() > 2) {
                    TextView tv = new TextView(mActivity);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(params);
                    tv.setText("等人觉得很赞");
                    bHolder.llDigg.addView(tv);
                } else {
                    TextView tv = new TextView(mActivity);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(params);
                    tv.setText("觉得很赞");
                    bHolder.llDigg.addView(tv);
                }
            } else {
                bHolder.llDigg.setVisibility(View.GONE);
            }
            if (data.getCommentList().size() > 0 && mShowComment) {
                bHolder.llCommentContent.setVisibility(View.VISIBLE);
                bHolder.llCommentContent.removeAllViews();
                // Unlike the liker line, every comment in the list gets an inflated preview, with
                // no cap on the count.
                for (int i = 0; i < data.getCommentList().size(); i++) {
                    final CommentModel cmtData = data.getCommentList().get(i);
                    LinearLayout rl = (LinearLayout) mInflater.inflate(
                            R.layout.adapter_topic_comment_item, null);
                    ImageView avatarIv = (ImageView) rl.findViewById(R.id.avatar_iv);
                    TextView nameTv = (TextView) rl.findViewById(R.id.username_tv);
                    TextView msgTv = (TextView) rl.findViewById(R.id.msg_tv);
                    View line = rl.findViewById(R.id.line);
                    // The divider under each preview is hidden on the last one, so three comments
                    // get two dividers.
                    if (i == data.getCommentList().size() - 1) {
                        line.setVisibility(View.GONE);
                    } else {
                        line.setVisibility(View.VISIBLE);
                    }
                    // Avatar and name both open the commenter's profile using the cmtData captured
                    // for this iteration.
                    avatarIv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("userId", cmtData.getUserId());
                            IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
                        }
                    });
                    nameTv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("userId", cmtData.getUserId());
                            IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
                        }
                    });
                    // The same element as cmtData, read again here for binding.
                    CommentModel cmt = data.getCommentList().get(i);
                    mActivity.mImageLoader.display(avatarIv, cmt.getAvatar());
                    nameTv.setText(cmt.getUserName());
                    msgTv.setText(cmt.getContent());
                    bHolder.llCommentContent.addView(rl);
                }
            } else {
                bHolder.llCommentContent.setVisibility(View.GONE);
            }

            // One shared listener serves all five action views and tells them apart by view ID.
            bHolder.ivImg.setOnClickListener(mInteractOnClickListener);
            bHolder.tvDelete.setOnClickListener(mInteractOnClickListener);
            bHolder.llLike.setOnClickListener(mInteractOnClickListener);
            bHolder.llComment.setOnClickListener(mInteractOnClickListener);
            bHolder.llForward.setOnClickListener(mInteractOnClickListener);

            // A new listener is set on each bind so it captures this topic's strings; while the
            // view shows the full text a tap returns it to the summary, otherwise it shows the
            // full text.
            bHolder.tvAll.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (bHolder.tvContent.getText().toString().equals(content)) {
                        bHolder.tvContent.setText(contentSummary);
                    } else {
                        bHolder.tvContent.setText(content);
                    }
                }
            });
        } else {
            // A placeholder hides the content a recycled row may still show, whether or not it
            // carries a user name; the real-topic branch makes it visible again.
            // 占位项，隐藏动态内容
            bHolder.tvName.setVisibility(View.GONE);
            bHolder.tvTime.setVisibility(View.GONE);
            bHolder.tvContent.setVisibility(View.GONE);
            bHolder.wivPics.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so the avatar's space stays in the layout.
            bHolder.ivImg.setVisibility(View.INVISIBLE);

            bHolder.tvDelete.setVisibility(View.GONE);
            bHolder.llLike.setVisibility(View.GONE);
            bHolder.llComment.setVisibility(View.GONE);
            bHolder.llForward.setVisibility(View.GONE);
            bHolder.tvAll.setVisibility(View.GONE);
            bHolder.llDigg.setVisibility(View.GONE);
            bHolder.llCommentContent.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the clicked view's ID and casts the tag initView stored on that view; a click
     * from any other ID does nothing.
     */
    private OnClickListener mInteractOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_img:
                    // Unboxes the Integer author uid that initView set on the avatar.
                    int userId = (Integer) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", userId);
                    IntentUtil.redirect(mActivity, UserInfoActivity.class, false, bundle);
                    break;

                case R.id.tv_delete:
                    deleteTopic(v);
                    break;

                case R.id.ll_like:
                    sendDigg(v);
                    break;
                case R.id.ll_comment:
                    addComment(v);
                    break;

                case R.id.ll_forward:
                    TopicModel data = (TopicModel) v.getTag();

                    String imageUrl = null;
                    String imagePath = null;
                    // Only the first picture is shared, as its URL plus the path the big-image
                    // loader reports for it; both stay null for a topic with no pictures.
                    if (data.getPics() != null && data.getPics().size() > 0) {
                        imageUrl = data.getPics().get(0);
                        imagePath = mActivity.mBigImageLoader.getCacheImagePath(imageUrl);
                    }
                    UiHelper.showShare(mActivity, data.getContent(), imagePath, imageUrl, false,
                            null, data.getId());
                    break;
            }
        }

        private void addComment(View v) {
            // The comment bar carries the topic id as an Integer, passed to CommentActivity as the
            // "tid" extra.
            int tid = (Integer) v.getTag();
            Intent intent = new Intent(mActivity, CommentActivity.class);
            intent.putExtra("tid", tid);
            mActivity.startActivity(intent);
        }
    };

    /**
     * Posts a like for the topic tagged on the like bar. The view is the ll_like container, so
     * iv_like and tv_like are found inside it when the request succeeds.
     */
    protected void sendDigg(final View view) {
        final TopicModel data = (TopicModel) view.getTag();

        RequestParams params = new RequestParams();
        params.put("uid", mActivity.mUserModel.getUserId());
        params.put("sign", mActivity.mUserModel.getSign());
        params.put("tid", data.getId());
        ApiHttpRequest.requestApiByPost("ApiTopic.digg", params, new ApiRequestHandler(
                mActivity) {

            @Override
            public void handlerSuccess(JSONObject result) {
                try {
                    // The server message is shown first; if "errormsg" is absent, getString
                    // throws, nothing below runs, and the failure handler reports a network error.
                    Toast.makeText(mActivity, result.getString("errormsg"), Toast.LENGTH_SHORT)
                            .show();
                    // The stored count becomes the larger of the server's "count" and the old
                    // count plus one. A local 4 with a server 3 becomes 5, and with a server 7
                    // becomes 7. A missing "count" reads as 0 and so also gives the old count plus
                    // one.
                    final int diggCount = result.optInt("count");
                    data.setDigg(true);
                    data.setDiggCount(diggCount < data.getDiggCount() + 1 ? data.getDiggCount() + 1
                            : diggCount);
                    ((ImageView) view.findViewById(R.id.iv_like))
                            .setImageResource(R.drawable.icon_liked);
                    ((TextView) view.findViewById(R.id.tv_like))
                            .setText(data.getDiggCount() <= 0 ? "赞" : (data.getDiggCount() + "赞"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    handlerFailure(200, mActivity.getString(R.string.net_error));
                }
            }
        });
    }

    protected void deleteTopic(final View view) {
        // Asks for confirmation in a dialog; only the confirm button sends the delete request.
        final CommonDialog dialog = new CommonDialog(mActivity, R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText("删除帖子");
        ((TextView) dialog.findViewById(R.id.tv_message)).setText("确定删除帖子？");
        TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss is called only while the dialog has a window and is showing.
                if (dialog != null && dialog.getWindow() != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);
        mTvComfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request is sent, so it does not stay open
                // while the post runs.
                if (dialog != null && dialog.getWindow() != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                final TopicModel data = (TopicModel) view.getTag();

                RequestParams params = new RequestParams();
                params.put("uid", mActivity.mUserModel.getUserId());
                params.put("sign", mActivity.mUserModel.getSign());
                params.put("tid", data.getId());
                ApiHttpRequest.requestApiByPost("ApiTopic.delTopic", params,
                        new ApiRequestHandler(mActivity) {

                            @Override
                            public void handlerSuccess(JSONObject result) {
                                try {
                                    Toast.makeText(mActivity, result.getString("errormsg"),
                                            Toast.LENGTH_SHORT).show();
                                    // Removes the topic from the adapter's list, then refreshes so
                                    // the row disappears. If "errormsg" is missing, the
                                    // JSONException skips this and the topic stays.
                                    mList.remove(data);
                                    notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handlerFailure(200, mActivity.getString(R.string.net_error));
                                }
                            }
                        });
            }
        });
        dialog.show();
    }

    /**
     * Holds the views findViews looked up, as package-level fields so initView and the click code
     * can reach them directly.
     */
    static class BaseViewHolder implements ViewHolder {
        ImageView ivImg;
        TextView tvName;
        TextView tvTime;
        TextView tvContent;
        TextView tvAll;
        WeiboImageView wivPics;

        public TextView tvDelete;
        LinearLayout llLike;
        ImageView ivLike;
        TextView tvLike;
        LinearLayout llComment;
        LinearLayout llForward;
        LinearLayout llDigg;
        LinearLayout llCommentContent;
    }
}
