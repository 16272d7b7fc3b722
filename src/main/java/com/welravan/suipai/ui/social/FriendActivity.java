/*
 * Shows two pull-to-refresh lists for the current user, recent chats and friends, as pages of a
 * ViewPager switched by two tab buttons, plus a search panel that can replace the pager. Each list
 * is fetched in pages by a POST call, appended to its backing list and adapter, and tracked by its
 * own offset counter: pull-down clears the list and restarts at offset 0, while pull-up asks for
 * the next page. A broadcast with REFRESH_USER_CHAT_LIST only sets a flag, and the next onResume
 * reloads the chat list. The friend list is reloaded on every resume except the first. The fetch
 * methods use the list views and lists, so onInit and onFindViews must have run before onCreate
 * issues its first two requests.
 */
package com.welravan.suipai.ui.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.welravan.suipai.adapter.FriendAdapter;
import com.welravan.suipai.adapter.FriendViewPagerAdapter;
import com.welravan.suipai.adapter.UserChatListAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.FriendModel;
import com.welravan.suipai.model.UserChatModel;
import com.welravan.suipai.ui.timeline.FriendCircleActivity;
import com.welravan.suipai.util.IntentUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendActivity extends SuperActivity implements View.OnClickListener {
    private LayoutInflater mInflater;
    private ViewPager mVp;
    private LinearLayout mSearchll;
    private Button mChatBtn, mFriendBtn, mRightBtn;
    private PullToRefreshListView mIndexLv, mChatLv;
    private LinearLayout mIndexLvEv, mChatLvEv;
    private EditText mKeywordEt;
    private TextView mSearchBtn, mTvAll;

    private FriendAdapter mFriendAdapter;
    private FriendViewPagerAdapter mAdapter;
    private UserChatListAdapter mChatAdapter;
    /**
     * Page views in pager order: the chat page at index 0 and the friend page at index 1, matching
     * the indices used in onPageSelected and onClick.
     */
    private ArrayList<View> mList = new ArrayList<View>();

    private ArrayList<FriendModel> mFriendList;
    private ArrayList<UserChatModel> mChatList;

    /* 是否有更多数据 */
    private boolean mHasFriendMore;
    private boolean mHasChatMore;


    /**
     * Number of friend rows received so far; it becomes the offset of the next friend request and
     * is reset to 0 whenever the list is cleared.
     */
    private int mOffset = 0;
    private int mChatOffset = 0;
    /**
     * Page size shared by both lists.
     */
    private int mLimit = 20;

    private final FriendBroadcastReceiver mReceiver = new FriendBroadcastReceiver();

    /**
     * Intent action that marks the chat list as stale; the receiver is registered for it in
     * onInit.
     */
    public static final String REFRESH_USER_CHAT_LIST = "refresh_user_chat_list";

    /**
     * Set by the receiver and consumed by the next onResume, which then reloads the chat list from
     * offset 0.
     */
    private boolean mRefreshDataRequired = false;
    /**
     * Stays false until the first onResume, so that resume does not repeat the friend request
     * already sent from onCreate.
     */
    private boolean mResumeFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        getChatList(mChatOffset, mLimit);
        getFriendList(mOffset, mLimit);
    }

    @Override
    public void onInit() {
        super.onInit();
        mFriendList = new ArrayList<FriendModel>();
        mFriendAdapter = new FriendAdapter(FriendActivity.this, mFriendList);
        mChatList = new ArrayList<UserChatModel>();
        mChatAdapter = new UserChatListAdapter(FriendActivity.this, mChatList);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(REFRESH_USER_CHAT_LIST);
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    public void onFindViews() {
        super.onFindViews();
        mInflater = LayoutInflater.from(FriendActivity.this);
        mVp = (ViewPager) findViewById(R.id.vp_content);
        mRightBtn = (Button) findViewById(R.id.btn_right);
        mSearchll = (LinearLayout) findViewById(R.id.search_friend_ll);
        mChatBtn = (Button) findViewById(R.id.btn_chat);
        mFriendBtn = (Button) findViewById(R.id.btn_friend);
        mKeywordEt = (EditText) findViewById(R.id.keyword_et);
        mSearchBtn = (TextView) findViewById(R.id.search_btn);
        // Both pages come from separate layouts that reuse the ids lv_pull and ll_empty_view, so
        // those views are looked up through each page's root view rather than through the
        // activity.
        View chat = mInflater.inflate(R.layout.include_activity_friend_chat, null);
        View firend = mInflater.inflate(R.layout.include_activity_friend_list, null);
        mList.add(chat);
        mList.add(firend);
        mIndexLv = (PullToRefreshListView) firend.findViewById(R.id.lv_pull);
        mIndexLvEv = (LinearLayout) firend.findViewById(R.id.ll_empty_view);
        // The failure handlers later hide child 0 of this empty view and write a message into
        // child 1, which must be a TextView.
        mIndexLv.setEmptyView(mIndexLvEv);
        mChatLv = (PullToRefreshListView) chat.findViewById(R.id.lv_pull);
        mChatLvEv = (LinearLayout) chat.findViewById(R.id.ll_empty_view);
        mChatLv.setEmptyView(mChatLvEv);
        mTvAll = (TextView) findViewById(R.id.tv_all);
        mTvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.redirect(FriendActivity.this, FriendCircleActivity.class, false, null);
            }
        });
    }

    @Override
    public void onBindListener() {
        super.onBindListener();
        mAdapter = new FriendViewPagerAdapter(mList);
        mVp.setAdapter(mAdapter);
        mVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tab buttons in step with swipes: page 0 marks the chat tab, any other
                // page marks the friend tab.
                onBtnSelected(arg0 == 0 ? R.id.btn_chat : R.id.btn_friend);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        mRightBtn.setOnClickListener(this);
        mChatBtn.setOnClickListener(this);
        mFriendBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);

        mIndexLv.setMode(PullToRefreshBase.Mode.BOTH);
        mIndexLv.setAdapter(mFriendAdapter);
        mIndexLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offset and list are cleared before the request so the response starts a fresh
                // list instead of being appended to the old rows.
                mOffset = 0;
                mFriendList.clear();
                mFriendAdapter.notifyDataSetChanged();
                getFriendList(mOffset, mLimit);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Continues from the current offset; the response is appended to the rows already
                // shown.
                getFriendList(mOffset, mLimit);
            }
        });

        mIndexLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendModel model = (FriendModel) parent.getItemAtPosition(position);
                // Opens the profile only for a non-null row with a non-negative uid, passing it
                // under the key "userId".
                if (model != null && model.getUid() >= 0) {
                    int uid = model.getUid();
                    Bundle bd = new Bundle();
                    bd.putInt("userId", uid);
                    IntentUtil.redirect(FriendActivity.this, UserInfoActivity.class, false, bd);
                }
            }
        });

        mChatLv.setMode(PullToRefreshBase.Mode.BOTH);
        mChatLv.setAdapter(mChatAdapter);

        mChatLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mChatOffset = 0;
                mChatList.clear();
                mChatAdapter.notifyDataSetChanged();
                getChatList(mChatOffset, mLimit);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getChatList(mChatOffset, mLimit);
            }
        });

        mChatLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                UserChatModel model = (UserChatModel) parent.getItemAtPosition(position);
                if (model != null && model.getUserId() >= 0) {
                    // The model's flag is cleared and the row's iv_new marker is hidden directly,
                    // so the row updates at once without notifying the adapter, and it stays
                    // cleared if the row is rebound.
                    model.setFlag(false);
                    if (view != null) {
                        View itemView = view.findViewById(R.id.iv_new);
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                    }
                    Bundle bd = new Bundle();
                    bd.putSerializable("userChat", model);
                    IntentUtil.redirect(FriendActivity.this, UserChatActivity.class, false, bd);
                }
            }
        });
    }

    private void getChatList(int offset, int limit) {
        mHasChatMore = true;
        // A request from offset 0 restores pull-up, which an earlier complete load may have
        // removed by switching to PULL_FROM_START.
        if (offset == 0) {
            mChatLv.setMode(PullToRefreshBase.Mode.BOTH);
        }
        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("offset", offset);
        params.put("limit", limit);
        // The response must contain a total "count" and a "list" array. Each entry needs every
        // field read below, and a missing one throws JSONException, which ends parsing of the
        // page.
        ApiHttpRequest.requestApiByPost("ApiChat.getChatList", params, new ApiRequestHandler(FriendActivity.this) {
            @Override
            public void handlerSuccess(JSONObject response) {
                try {
                    int count = response.getInt("count");
                    JSONArray jsonArray = response.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        UserChatModel userChat = new UserChatModel(json.getInt("UserId"), json.getString("UserName"),
                                json.getString("Avatar"), json.getBoolean("Flag"), json.getInt("ChatId"),
                                json.getString("Message"), json.getString("LastTime")
                        );
                        mChatList.add(userChat);
                    }
                    mChatAdapter.notifyDataSetChanged();
                    // Advanced by the rows actually received, not by the limit: a first page of 20
                    // gives offset 20, and a second page of 7 gives 27.
                    mChatOffset += jsonArray.length();
                    mChatLv.onRefreshComplete();
                    // count is the server's total. With count 27 and 27 rows loaded, pull-up is
                    // switched off and only pull-down remains.
                    if (count <= mChatList.size()) {
                        mChatLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        mHasChatMore = false;
                    }
                    // An empty result is sent through handlerFailure with code 200, so the empty
                    // view shows a "no chats" message instead of the loading text.
                    if (mChatList.size() == 0) {
                        handlerFailure(200, "暂无聊天记录");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is also reported as code 200, but with the net_error text.
                    handlerFailure(200, getString(R.string.net_error));
                }
            }

            @Override
            public void handlerFailure(int code, String msg) {
                super.handlerFailure(code, msg);
                // With no rows yet, the message replaces the empty view's text and its first child
                // is hidden. Code -1 always shows net_error, and any other code shows msg. With
                // rows already shown, a toast appears instead, except for code -1.
                if (mChatList.size() == 0) {
                    mChatLvEv.getChildAt(0).setVisibility(View.GONE);
                    TextView tv = (TextView) mChatLvEv.getChildAt(1);
                    if (code == -1) {
                        tv.setText(R.string.net_error);
                    } else {
                        tv.setText(msg);
                    }
                } else {
                    if (code != -1) {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The refresh indicator is completed here as well as in handlerSuccess.
                mChatLv.onRefreshComplete();
            }
        });
    }

    private void getFriendList(int offset, int limit) {
        mHasFriendMore = true;
        if (offset == 0) {
            mIndexLv.setMode(PullToRefreshBase.Mode.BOTH);
        }
        RequestParams params = new RequestParams();
        // The current user's id is sent both as "userid" and as "uid", together with the sign from
        // mUserModel.
        params.put("userid", mUserModel.getUserId());
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("status", -1);
        params.put("offset", offset);
        params.put("limit", limit);
        ApiHttpRequest.requestApiByPost("ApiUser.getFriendList", params, new ApiRequestHandler(FriendActivity.this) {
            @Override
            public void handlerSuccess(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("list");
                    int count = response.getInt("count");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        FriendModel model = new FriendModel(json.getInt("Uid"), json.getString("UserName"),
                                json.getString("Avatar"), json.optInt("Sex"), json.getString("PfxChar"), json.getBoolean("Online"), 0
                        );
                        // The prefix char from the server becomes the row's first char, and an
                        // empty or null value falls back to "#".
                        String firstChar = model.getPfxChar();
                        if (!TextUtils.isEmpty(firstChar)) {
                            model.setFirstChar(firstChar);
                        } else {
                            model.setFirstChar("#");
                        }
                        mFriendList.add(model);
                    }
                    // The whole list is re-sorted after each page by FriendModel's own ordering,
                    // so rows from a later page can end up among earlier ones. mOffset still
                    // counts rows in server order.
                    Collections.sort(mFriendList);
                    mFriendAdapter.notifyDataSetChanged();
                    mOffset += jsonArray.length();
                    mIndexLv.onRefreshComplete();
                    // Once the loaded total reaches the server's count, pull-up is switched off by
                    // leaving only PULL_FROM_START; any request from offset 0 (pull-down or the
                    // reload in onResume) turns pull-up back on.
                    if (count <= mFriendList.size()) {
                        mIndexLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        mHasFriendMore = false;
                    }
                    // As in the chat list, an empty friend list is shown through the failure path
                    // with a "no friends" message.
                    if (mFriendList.size() == 0) {
                        handlerFailure(200, "暂无好友");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handlerFailure(200, getString(R.string.net_error));
                }
            }

            @Override
            public void handlerFailure(int code, String msg) {
                super.handlerFailure(code, msg);
                // Same display rule as the chat handler, applied to the friend page's empty view.
                if (mFriendList.size() == 0) {
                    mIndexLvEv.getChildAt(0).setVisibility(View.GONE);
                    TextView tv = (TextView) mIndexLvEv.getChildAt(1);
                    if (code == -1) {
                        tv.setText(R.string.net_error);
                    } else {
                        tv.setText(msg);
                    }
                } else {
                    if (code != -1) {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Completes the pull indicator for the friend list here as well as in
                // handlerSuccess.
                mIndexLv.onRefreshComplete();
            }
        });
    }

    /**
     * Builds a lowercase, toneless pinyin string. Each char above 128 is replaced by the first
     * reading pinyin4j returns for it, and any other char is copied unchanged, so "a张" gives
     * "azhang". A char whose conversion throws the format exception is logged and left out.
     */
    private String cn2Spell(String chinese) {
        StringBuffer pybf = new StringBuffer();
        char[] arr = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > 128) {
                try {
                    pybf.append(PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat)[0]);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                pybf.append(arr[i]);
            }
        }
        return pybf.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mRefreshDataRequired) {
            // The flag is cleared before the reload, so a broadcast that arrives during the
            // request marks the list stale again for the next resume.
            mRefreshDataRequired = false;
            mChatOffset = 0;
            mChatList.clear();
            mChatAdapter.notifyDataSetChanged();
            getChatList(mChatOffset, mLimit);
        }
        // The first resume follows onCreate, which has already requested the friends, so it only
        // sets the flag. Each later resume shows the data_loading text, clears the list and
        // reloads it from offset 0.
        if (mResumeFlag) {
            ((TextView) mIndexLvEv.getChildAt(1)).setText(R.string.data_loading);
            mOffset = 0;
            mFriendList.clear();
            mFriendAdapter.notifyDataSetChanged();
            getFriendList(mOffset, mLimit);
        } else {
            mResumeFlag = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                // The search panel takes the pager's place until one of the tab buttons brings the
                // pager back.
                mVp.setVisibility(View.GONE);
                mSearchll.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_chat:
                int i = mVp.getCurrentItem();
                // Does nothing when the chat page is already current and the search panel is not
                // showing. If the panel is showing, the pager is restored even on the same page.
                if (i == 0 && !mSearchll.isShown()) {
                    return;
                }
                mVp.setCurrentItem(0);
                mVp.setVisibility(View.VISIBLE);
                mSearchll.setVisibility(View.GONE);
                onBtnSelected(v.getId());
                break;
            case R.id.btn_friend:
                int index = mVp.getCurrentItem();
                // The same early return for the friend tab, which sits on page 1.
                if (index == 1 && !mSearchll.isShown()) {
                    return;
                }
                mVp.setCurrentItem(1);
                mVp.setVisibility(View.VISIBLE);
                mSearchll.setVisibility(View.GONE);
                onBtnSelected(v.getId());
                break;
            case R.id.search_btn:
                String keyword = mKeywordEt.getText().toString();
                // An empty keyword only shows a toast. Otherwise the keyword goes to the search
                // screen under the key "keyword".
                if (TextUtils.isEmpty(keyword)) {
                    Toast.makeText(getBaseContext(), "搜索关键字不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bd = new Bundle();
                    bd.putString("keyword", keyword);
                    IntentUtil.redirect(FriendActivity.this, SearchUserByNameActivity.class, false, bd);
                }
                break;
        }
    }

    /**
     * The selected tab gets the _normal background and the other tab gets the _pressed one. Any id
     * other than btn_chat counts as the friend tab.
     */
    private void onBtnSelected(int id) {
        if (id == R.id.btn_chat) {
            mChatBtn.setBackgroundResource(R.drawable.btn_friend_item_all_corner_normal);
            mFriendBtn.setBackgroundResource(R.drawable.btn_friend_item_all_corner_pressed);
        } else {
            mChatBtn.setBackgroundResource(R.drawable.btn_friend_item_all_corner_pressed);
            mFriendBtn.setBackgroundResource(R.drawable.btn_friend_item_all_corner_normal);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event is handed to the parent activity, so this activity must run embedded in
        // one, because getParent() returns null otherwise.
        return getParent().onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }


    /**
     * Does no loading itself. It only flags the chat list, so the reload runs in onResume when the
     * screen is shown.
     */
    private class FriendBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mRefreshDataRequired = true;
        }
    }
}
