/*
 * Lists the comments of one topic and lets the current user post a new one. Comments load a page
 * at a time from mOffset; a pull on the list loads the next page and appends it to mCommentList,
 * which backs mCommentAdapter. A posted comment is appended locally on success, using the user's
 * own data and the local clock. The topic id comes from the "tid" intent extra; without it,
 * nothing is requested. onInit and onFindViews must have set mTid, mCommentList and the views
 * before onCreate's request code runs.
 */
package com.welravan.suipai.ui.social;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.CommentAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.CommentModel;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends SuperActivity implements View.OnClickListener {

    private PullToRefreshListView mCommentLv;

    private CommentAdapter mCommentAdapter;

    private ArrayList<CommentModel> mCommentList;

    private LinearLayout mLvEv;

    private Button mBackBtn, mRightBtn;

    private TextView mTvTitle;

    private TextView mSendBtn;

    private EditText mEtComment;

    /**
     * Count of comments already held. Each load adds the number of entries returned and each
     * posted comment adds 1, so it stays equal to mCommentList.size() and the next page starts
     * after them.
     */
    private int mOffset = 0;

    /**
     * Page size sent with each list request.
     */
    private int mLimit = 20;

    /**
     * Topic id from the intent, or -1 when the extra is absent.
     */
    private int mTid;

    /**
     * First visible list row, saved before each load so the view can return there afterwards. -1
     * means no load has happened yet.
     */
    private int mCurrentFirstVisiblePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // With no topic id, no request is made. The empty view is cleared to blank text instead.
        if (mTid != -1) {
            getListByTopicId();
        } else {
            mLvEv.getChildAt(0).setVisibility(View.GONE);
            ((TextView) mLvEv.getChildAt(1)).setText(null);
        }
    }

    @Override
    public void onFindViews() {
        super.onFindViews();
        mBackBtn = (Button) findViewById(R.id.btn_left);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mRightBtn = (Button) findViewById(R.id.btn_right);
        mRightBtn.setVisibility(View.GONE);

        mCommentLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
        mLvEv = (LinearLayout) findViewById(R.id.ll_empty_view);
        mCommentLv.setEmptyView(mLvEv);

        mEtComment = (EditText) findViewById(R.id.et_comment);
        mSendBtn = (TextView) findViewById(R.id.tv_send);

    }

    @Override
    public void onInit() {
        super.onInit();

        mTid = getIntent().getExtras().getInt("tid", -1);
        mCommentList = new ArrayList<CommentModel>();
        mCommentAdapter = new CommentAdapter(CommentActivity.this, mCommentList);
    }

    @Override
    public void onInitViewData() {
        super.onInitViewData();
        // The left button keeps the shared back listener but is relabelled and restyled as a
        // cancel button.
        mBackBtn.setText(R.string.cancel_request);
        mBackBtn.setBackgroundResource(R.drawable.btn_deep_grey_item_all_corner);
        mTvTitle.setText("评论");
    }

    @Override
    public void onBindListener() {
        super.onBindListener();
        mBackBtn.setOnClickListener(mBackClickListener);
        mCommentLv.getRefreshableView().setDivider(null);
        mCommentLv.setAdapter(mCommentAdapter);
        // Pulling the list loads the next page, using the current mOffset.
        mCommentLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getListByTopicId();
            }
        });

        mCommentLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mSendBtn.setOnClickListener(this);
    }

    private void getListByTopicId() {
        // Saved before the request, because appending rows and calling setSelection later would
        // otherwise lose the reader's place.
        mCurrentFirstVisiblePosition = mCommentLv.getRefreshableView().getFirstVisiblePosition();
        RequestParams params = new RequestParams();

        // Paging window: offset skips comments already loaded, and limit caps how many come back.
        params.put("offset", mOffset);
        params.put("limit", mLimit);
        params.put("tid", mTid);

        ApiHttpRequest.requestApiByPost("ApiComment.getListByTopicId", params, new ApiRequestHandler(
                CommentActivity.this) {

            @Override
            public void handlerSuccess(JSONObject result) {
                try {
                    int count = result.getInt("count");
                    JSONArray ja = result.getJSONArray("list");

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        CommentModel model = new CommentModel(jo.getInt("UserId"), jo.getString("Avatar"),
                                jo.getString("UserName"), jo.getString("Content"), jo.getString("CreateTime"));
                        mCommentList.add(model);
                    }
                    mCommentAdapter.notifyDataSetChanged();
                    // Example: first page of 20 gives offset 20, and a pull then requests offset
                    // 20, limit 20.
                    mOffset += ja.length();
                    mCommentLv.onRefreshComplete();

                    // Example: the first load saves position 0 and 20 rows come back, so the
                    // selection is 20 and the list jumps to its end. A later pull while row 5 is
                    // first visible keeps row 5 at the top.
                    int selection = mCurrentFirstVisiblePosition > 0 ? mCurrentFirstVisiblePosition : mCommentList
                            .size();

                    mCommentLv.getRefreshableView().setSelection(selection);

                    // count is the topic's total. Example: pages of 20, 20 and 5 reach 45, which
                    // equals a count of 45, so pulling is turned off and no further page is
                    // requested.
                    if ((count == mCommentList.size())) {
                        mCommentLv.setMode(PullToRefreshBase.Mode.DISABLED);
                    }

                    // A topic with no comments is shown through handlerFailure with code 200,
                    // which puts the no-comments text into the empty view.
                    if (mCommentList.size() == 0) {
                        handlerFailure(200, "暂无评论");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handlerFailure(200, getString(R.string.net_error));
                }
            }

            @Override
            public void handlerFailure(int errorId, String msg) {
                super.handlerFailure(errorId, msg);
                // With an empty list the message goes into the empty view. Otherwise the loaded
                // comments stay, and only a non-network error (errorId other than -1) gets a
                // toast.
                if (mCommentList.size() == 0) {
                    mLvEv.getChildAt(0).setVisibility(View.GONE);
                    TextView tv = (TextView) mLvEv.getChildAt(1);
                    if (errorId == -1) {
                        tv.setText(R.string.net_error);
                    } else {
                        tv.setText(msg);
                    }
                } else {
                    if (errorId != -1) {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Ends the pull-to-refresh state here as well as in handlerSuccess.
                mCommentLv.onRefreshComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                // Only zero-length input is rejected. Whitespace-only text is still sent.
                if (mEtComment.getText().length() == 0) {
                    Toast.makeText(getBaseContext(), R.string.empty_chat_content, Toast.LENGTH_SHORT).show();
                } else {
                    addComment(mEtComment.getText().toString());
                }
                break;

            default:
                break;
        }

    }

    private void addComment(final String msg) {
        RequestParams params = new RequestParams();

        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("tid", mTid);
        params.put("content", msg);
        ApiHttpRequest.requestApiByPost("ApiTopic.addComment", params, new ApiRequestHandler(CommentActivity.this) {

            @Override
            public void handlerSuccess(JSONObject result) {
                try {
                    // The local copy is stamped with the device clock in this format, because the
                    // response's fields are not read for it.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    String createTime = formatter.format(curDate);
                    CommentModel model = new CommentModel(mUserModel.getUserId(), mUserModel.getAvatar(), mUserModel
                            .getUserName(), msg, createTime);
                    mCommentList.add(model);
                    // Keeps mOffset equal to the list size, so the next page request does not
                    // count this comment as unloaded.
                    mOffset += 1;
                    mCommentAdapter.notifyDataSetChanged();
                    // Scrolls to the end so the new comment, added last, is in view.
                    mCommentLv.getRefreshableView().setSelection(mCommentList.size());
                    Toast.makeText(CommentActivity.this, result.getString("errormsg"), Toast.LENGTH_SHORT).show();
                    // The input is cleared only on success. On failure the typed text stays for
                    // another try.
                    mEtComment.getText().clear();
                } catch (Exception e) {
                    e.printStackTrace();
                    handlerFailure(200, getString(R.string.net_error));
                }
            }

            @Override
            public void handlerFailure(int errorId, String msg) {
                super.handlerFailure(errorId, msg);
                // errorId -1 gets no toast from this method. Other failures show the server's
                // message.
                if (errorId != -1) {
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

}
