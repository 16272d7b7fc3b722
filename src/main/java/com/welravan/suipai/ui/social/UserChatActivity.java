/*
 * Shows one chat's messages in a pull-to-refresh list, loads them a page at a time, and lets the
 * user send a message or delete the chat. onInit reads the UserChatModel from the intent, and
 * onCreate needs it in place before it checks the chat id; -1 there means no chat exists yet, so
 * nothing loads until the first send returns an id. getChatMessageList appends each page to
 * mChatMessageList, which the adapter shares, advances mOffset and keeps the server's total in
 * mMessageCount. sendMessage reads both values to choose between fetching the next page and
 * appending a local copy. Successful sends and deletes broadcast refresh_user_chat_list so other
 * screens can reload.
 */
package com.welravan.suipai.ui.social;

import android.content.Intent;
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
import com.welravan.suipai.adapter.UserChatMessageAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.UserChatMessageModel;
import com.welravan.suipai.model.UserChatModel;
import com.welravan.suipai.widget.CommonDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChatActivity extends SuperActivity implements
        View.OnClickListener {

    private Button mBackBtn;

    private Button mRightBtn;

    private TextView mTvTitle;

    private LinearLayout mLvEv;

    private PullToRefreshListView mChatMessageLv;

    private EditText mEtChat;

    private TextView mSendBtn;

    private UserChatMessageAdapter mChatMessageAdapter;

    private UserChatModel mUserChat;

    private ArrayList<UserChatMessageModel> mChatMessageList;

    /**
     * Messages already in the list, sent as offset for the next page; it also goes up by one when
     * a sent message is appended locally.
     */
    private int mOffset = 0;

    private int mLimit = 20;

    /**
     * Messages the server held in this chat at the latest page reply.
     */
    private int mMessageCount = 0;

    /**
     * Number of the latest page request; replies to earlier ones are dropped.
     */
    private int mMessageRequest = 0;

    /**
     * First visible row, captured when a page is requested and restored once the page arrives; -1
     * until the first request.
     */
    private int mCurrentFirstVisiblePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_chat);

        // A chat id of -1 means no chat exists yet, so instead of loading, the empty view's first
        // child is hidden and its text is cleared.
        if (mUserChat.getChatId() != -1) {
            getChatMessageList();
        } else {
            mLvEv.getChildAt(0).setVisibility(View.GONE);
            TextView tv = (TextView) mLvEv.getChildAt(1);
            tv.setText(null);
        }

    }

    @Override
    public void onFindViews() {
        super.onFindViews();

        mBackBtn = (Button) findViewById(R.id.btn_left);

        mTvTitle = (TextView) findViewById(R.id.tv_title);

        mRightBtn = (Button) findViewById(R.id.btn_right);

        mChatMessageLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
        mLvEv = (LinearLayout) findViewById(R.id.ll_empty_view);
        mChatMessageLv.setEmptyView(mLvEv);

        mEtChat = (EditText) findViewById(R.id.et_chat);

        mSendBtn = (TextView) findViewById(R.id.tv_send);
    }

    @Override
    public void onInit() {
        super.onInit();

        // Read without a null check: the launching intent must carry a serializable userChat
        // extra.
        mUserChat = (UserChatModel) getIntent().getExtras().getSerializable(
                "userChat");

        mChatMessageList = new ArrayList<UserChatMessageModel>();
        mChatMessageAdapter = new UserChatMessageAdapter(this,
                mChatMessageList);

        // Marks the chat as read on the server as soon as the screen opens; the reply is not used.
        setReadStatus();

    }

    @Override
    public void onInitViewData() {
        super.onInitViewData();
        mTvTitle.setText(mUserChat.getUserName());
        mRightBtn.setText("删除");

        mRightBtn.setTextColor(getResources().getColor(R.color.white));
        mRightBtn.setBackgroundResource(R.drawable.btn_deep_blue_item_all_corner);
    }

    @Override
    public void onBindListener() {
        super.onBindListener();

        mBackBtn.setOnClickListener(mBackClickListener);
        mRightBtn.setOnClickListener(this);

        mChatMessageLv.getRefreshableView().setDivider(null);// 去掉listView中每个item之间的分割线
        mChatMessageLv.setAdapter(mChatMessageAdapter);

        mChatMessageLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling asks for the page after mOffset and appends it to the list.
                getChatMessageList();
            }
        });

        mChatMessageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

            }
        });

        mSendBtn.setOnClickListener(this);
    }

    /**
     * Posts the user's id, sign and this chat's id to the status endpoint. Success does nothing,
     * and failure goes only to the base handler.
     */
    private void setReadStatus() {
        RequestParams map = new RequestParams();

        map.put("uid", mUserModel.getUserId());
        map.put("sign", mUserModel.getSign());
        map.put("chatid", mUserChat.getChatId());

        ApiHttpRequest.requestApiByPost("ApiChat.setChatStatus", map,
                new ApiRequestHandler(UserChatActivity.this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                    }

                    @Override
                    public void handlerFailure(int statusCode, String errorMsg) {
                        super.handlerFailure(statusCode, errorMsg);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    private void getChatMessageList() {
        // A pull while a page is still out (one a sent message asked for, say) asks for the same
        // offset again; the earlier reply is then stale and must not be added as well.
        final int request = ++mMessageRequest;
        // Captured before the request so the handler can return the list to the row the user was
        // on.
        mCurrentFirstVisiblePosition = mChatMessageLv.getRefreshableView()
                .getFirstVisiblePosition();

        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("offset", mOffset);
        params.put("limit", mLimit);
        params.put("chatid", mUserChat.getChatId());

        ApiHttpRequest.requestApiByPost("ApiChat.getChatMessageList", params,
                new ApiRequestHandler(UserChatActivity.this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        // Only the reply to the newest request changes the list; see
                        // mMessageRequest.
                        if (request != mMessageRequest) {
                            return;
                        }
                        try {
                            int count = result.getInt("count");
                            // Stored so sendMessage can tell whether any pages are still unloaded.
                            mMessageCount = count;

                            JSONArray list = result.getJSONArray("list");

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject obj = list.getJSONObject(i);
                                UserChatMessageModel model = new UserChatMessageModel(
                                        obj.getInt("FromUserId"),
                                        obj.getInt("ToUserId"), obj
                                                .getString("FromUserName"), obj
                                                .getString("ToUserName"), obj
                                                .getString("FromAvatar"), obj
                                                .getString("ToAvatar"), obj
                                                .getString("Message"), obj
                                                .getString("CreateTime"));
                                mChatMessageList.add(model);
                            }

                            mChatMessageAdapter.notifyDataSetChanged();

                            // Advances by the rows received: after a first page of 20, the next
                            // request sends offset 20.
                            mOffset += list.length();
                            mChatMessageLv.onRefreshComplete();

                            int selection = mCurrentFirstVisiblePosition;

                            // A saved position of 0 or -1 jumps to the end instead. With 20 rows
                            // loaded and position 0, setSelection(20) shows the newest rows; any
                            // other saved row is kept.
                            if (selection <= 0) {
                                selection = mChatMessageList.size();
                            }

                            mChatMessageLv.getRefreshableView()
                                    .setSelection(selection);

                            // Once every message on the server is loaded (45 after pages of 20, 20
                            // and 5, for example), the list switches to pull-from-start mode.
                            if (count == mChatMessageList.size()) { // 最后一页显示
                                mChatMessageLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }

                            if (mChatMessageList.size() == 0) {
                                // An empty chat goes through the failure path with code 200, so
                                // the text is shown in the empty view.
                                handlerFailure(200, "暂无好友");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed reply is reported with the network-error text but a
                            // non-network code, so the message is still displayed.
                            handlerFailure(200, getString(R.string.net_error));
                        }

                    }

                    @Override
                    public void handlerFailure(int statusCode, String errorMsg) {
                        // super.handlerFailure still runs for stale replies; only the screen
                        // update below is skipped.
                        super.handlerFailure(statusCode, errorMsg);
                        if (request != mMessageRequest) {
                            return;
                        }
                        if (mChatMessageList.size() == 0) {
                            mLvEv.getChildAt(0).setVisibility(View.GONE);
                            TextView tv = (TextView) mLvEv.getChildAt(1);
                            if (statusCode == -1) {
                                tv.setText(R.string.net_error);
                            } else {
                                tv.setText(errorMsg);
                            }
                        } else {
                            // When rows are already shown, a network failure (-1) gives no toast;
                            // other errors do.
                            if (statusCode != -1) {
                                Toast.makeText(getBaseContext(), errorMsg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs for every reply, stale or not, so the refresh indicator always
                        // ends.
                        mChatMessageLv.onRefreshComplete();
                    }

                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                delChat();
                break;
            case R.id.tv_send:
                // Only an empty field is refused; text made only of spaces is still sent.
                if (mEtChat.getText().length() == 0) {
                    Toast.makeText(getBaseContext(),
                            R.string.empty_chat_content, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    sendMessage(mEtChat.getText().toString());
                }
            default:
                break;
        }

    }

    /**
     * Asks for confirmation in a dialog first; nothing is posted unless the confirm button is
     * tapped.
     */
    protected void delChat() {

        final CommonDialog dialog = new CommonDialog(this,
                R.layout.dialog_confirm);

        TextView mTvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        mTvTitle.setText("删除聊天记录");

        TextView mTvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        mTvMessage.setText("确定删除和" + mUserChat.getUserName() + "聊天记录？");

        TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);
        mTvComfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog closes before the request goes out, so a failed delete leaves this
                // screen open with no dialog.
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }

                RequestParams params = new RequestParams();
                params.put("uid", mUserModel.getUserId());
                params.put("sign", mUserModel.getSign());
                params.put("chatid", mUserChat.getChatId());

                ApiHttpRequest.requestApiByPost("ApiChat.delChat", params,
                        new ApiRequestHandler(UserChatActivity.this) {
                            @Override
                            public void handlerSuccess(JSONObject result) {
                                // On success, the server's message is shown, other screens are
                                // told to reload the chat list, and this screen closes. If the
                                // reply lacks errormsg, a failure toast is shown and the screen
                                // stays.
                                try {
                                    Toast.makeText(UserChatActivity.this,
                                            result.getString("errormsg"),
                                            Toast.LENGTH_SHORT).show();

                                    sendBroadcast(new Intent(
                                            "refresh_user_chat_list"));

                                    finish();// 关闭当前Activity
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(UserChatActivity.this,
                                            "删除聊天记录失败", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                        });

            }
        });

        dialog.show();

    }

    /**
     * Posts the text to the other user. On success, the list is updated in one of three ways,
     * depending on whether the chat existed and whether all pages are loaded.
     */
    private void sendMessage(final String msg) {
        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("userid", mUserChat.getUserId());
        params.put("msg", msg);

        ApiHttpRequest.requestApiByPost("ApiChat.sendMsg", params,
                new ApiRequestHandler(UserChatActivity.this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        try {
                            // Without a non-null chatid in the reply, the list is left unchanged,
                            // though the input is still cleared and the broadcast is still sent.
                            if (result.has("chatid")
                                    && !result.isNull("chatid")) {
                                // First message of a new chat: the returned id is stored and the
                                // list loads from offset 0, which will include this message.
                                if (mUserChat.getChatId() == -1) {
                                    mUserChat.setChatId(result
                                            .getInt("chatid"));
                                    getChatMessageList();
                                } else if (mOffset < mMessageCount) {
                                    // Earlier messages are still to load: a local copy would
                                    // sit before them, so the next page is fetched and the
                                    // message arrives in its place after them.
                                    getChatMessageList();
                                } else {
                                    // All messages are loaded, so a local copy stamped with the
                                    // device's current time is appended instead of refetching.
                                    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    String createTime = mSimpleDateFormat
                                            .format(new Date());

                                    UserChatMessageModel model = new UserChatMessageModel(
                                            mUserModel.getUserId(),
                                            mUserChat.getUserId(),
                                            mUserModel.getUserName(),
                                            mUserChat.getUserName(),
                                            mUserModel.getAvatar(),
                                            mUserChat.getAvatar(), msg,
                                            createTime);
                                    mChatMessageList.add(model);
                                    // Counting the local copy keeps the next page from repeating
                                    // it: with 45 loaded, the offset becomes 46.
                                    mOffset += 1;
                                    mChatMessageAdapter.notifyDataSetChanged();

                                    // Selecting past the last row scrolls to the new message.
                                    mChatMessageLv
                                            .getRefreshableView()
                                            .setSelection(mChatMessageList
                                                    .size());
                                }
                            }

                            // Cleared only after a successful reply, so a failed send keeps the
                            // typed text.
                            mEtChat.getText().clear();

                            sendBroadcast(new Intent("refresh_user_chat_list"));

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while updating is reported with the network-error
                            // text, and the input is then left uncleared.
                            handlerFailure(200, getString(R.string.net_error));
                        }
                    }

                    @Override
                    public void handlerFailure(int statusCode, String errorMsg) {
                        super.handlerFailure(statusCode, errorMsg);
                        // Network failures (-1) raise no toast here; other errors show the
                        // server's message.
                        if (statusCode != -1) {
                            Toast.makeText(getBaseContext(), errorMsg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });

    }
}
