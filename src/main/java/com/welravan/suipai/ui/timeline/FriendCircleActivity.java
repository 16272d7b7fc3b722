/*
 * Shows other users as a three-column pull-to-refresh grid, loaded in pages from the
 * ApiUser.getUserList call and filtered by sex through a three-item popup. mOffset, mFriendList,
 * mSexFilter and mUserRequest are shared by every loading path. Pull-down and a changed filter
 * reset the offset and list and then fetch, pull-up fetches the next page, and each reply appends
 * rows and advances the offset. getFriendList numbers its requests so only the newest reply
 * changes the list. Tapping a user opens the profile screen, and the right button opens the
 * posting screen.
 */
package com.welravan.suipai.ui.timeline;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.FriendCircleAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.FriendModel;
import com.welravan.suipai.ui.home.SendTopicActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.widget.QuickAction;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendCircleActivity extends SuperActivity implements View.OnClickListener {
    private Button mBackBtn;
    private ImageView mRightBtn;
    private Button mFilterBtn;
    private TextView mTvTitle;
    /**
     * Popup holding the three sex filter choices; it is built on the filter button in onFindViews
     * and filled in initPopupWindow.
     */
    private QuickAction mQuickAction;
    private PullToRefreshGridView mPullGv;
    /**
     * Its child 0 is hidden and child 1 is cast to TextView to show an error or empty message, so
     * the layout must keep that order.
     */
    private LinearLayout mPullGvEv; // emptyView
    private ArrayList<FriendModel> mFriendList;
    private FriendCircleAdapter mAdapter;

    private int mLimit = 30; // 请求数据的条数
    protected int mSexFilter = 0; // 过滤器的 0 为看所有人 1为男生 2为女生
    private int mOffset; // 请求数据的偏移量，每次更新后加上请求返回的数据
    private int mUserRequest; // 最近一次请求的序号，之前请求的返回被丢弃

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_circle);
        
        // The first page is requested here; getFriendList uses mPullGv, mAdapter and mUserModel,
        // so it must not run before they are set.
        getFriendList();
    }
    
    @Override
    public void onInit() {
        super.onInit();
        // Created before the views are bound, because onBindListener hands mAdapter to the grid.
        mFriendList = new ArrayList<FriendModel>();
        mAdapter = new FriendCircleAdapter(this, mFriendList);
    }
    
    @Override
    public void onFindViews() {
        super.onFindViews();
        mBackBtn = (Button) findViewById(R.id.btn_left);
        mRightBtn = (ImageView) findViewById(R.id.btn_right);
        mFilterBtn = (Button) findViewById(R.id.filter_btn);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mQuickAction = new QuickAction(mFilterBtn);
        mPullGv = (PullToRefreshGridView) findViewById(R.id.gv_pull);
        mPullGvEv = (LinearLayout) findViewById(R.id.ll_empty_view);
        // The grid shows this view in its place while the adapter has no items.
        mPullGv.setEmptyView(mPullGvEv);
    }

    @Override
    public void onBindListener() {
        super.onBindListener();
        mRightBtn.setOnClickListener(this);
        mFilterBtn.setOnClickListener(this);
        mPullGv.setAdapter(mAdapter);
        mPullGv.getRefreshableView().setNumColumns(3);
        mPullGv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-down restarts the listing: the offset goes back to 0 and the list is
                // emptied and redrawn before the first page is requested again, and offset 0 also
                // turns pull-up back on in getFriendList.
                mOffset = 0;
                mFriendList.clear();
                mAdapter.notifyDataSetChanged();
                getFriendList();
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                getFriendList();
            }
        });
        mPullGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The clicked user's uid is passed to the profile screen under the key userId.
                FriendModel model = (FriendModel) arg0.getItemAtPosition(position);
                Bundle bundle = new Bundle();
                bundle.putInt("userId", model.getUid());
                IntentUtil.redirect(FriendCircleActivity.this, UserInfoActivity.class, false, bundle); 
            }
        });
        mBackBtn.setOnClickListener(mBackClickListener);
    }

    @Override
    public void onInitViewData() {
        super.onInitViewData();
        mTvTitle.setText(R.string.title_timeline);
        initPopupWindow();
    }

    private void initPopupWindow() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View first = inflater.inflate(R.layout.popup_item, null);
        View second = inflater.inflate(R.layout.popup_item, null);
        View third = inflater.inflate(R.layout.popup_item, null);
        mQuickAction.addItem(first, "看所有人");
        mQuickAction.addItem(second, "只看男生");
        mQuickAction.addItem(third, "只看女生");

        // Marks the first item as chosen to match the initial mSexFilter of 0.
        mQuickAction.onItemSelected(first);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                mQuickAction.onItemSelected(v);
                // Choosing the filter already in force only closes the popup; a different one
                // restarts the listing from offset 0 with the list emptied. The other two items
                // follow the same pattern with values 1 and 2.
                if (mSexFilter != 0) {
                    mSexFilter = 0;
                    mOffset = 0;
                    mFriendList.clear();
                    getFriendList();
                }
            }
        });
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                mQuickAction.onItemSelected(v);
                if (mSexFilter != 1) {
                    mSexFilter = 1;
                    mOffset = 0;
                    mFriendList.clear();
                    getFriendList();
                }
            }
        });
        third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                mQuickAction.onItemSelected(v);
                if (mSexFilter != 2) {
                    mSexFilter = 2;
                    mOffset = 0;
                    mFriendList.clear();
                    getFriendList();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_right:
            IntentUtil.redirect(this, SendTopicActivity.class,
                    false, null);
            break;
        case R.id.filter_btn:
            // The filter button toggles the popup open or closed.
            filterDialog();
            break;
        default:
            break;
        }
    }

    private void filterDialog() {
        if (mQuickAction.isShowing()) {
            mQuickAction.dismiss();
        } else {
            mQuickAction.show();
        }
    }
    
    /**
     * Requests up to mLimit users starting at mOffset for the current mSexFilter, and appends the
     * results to mFriendList. A request from offset 0 starts a new listing, so pull-up is turned
     * back on.
     */
    private void getFriendList() {
        // A filter or pull-down that restarts the list while a page is still out makes that
        // page's reply stale, so it must not be added to the new list.
        final int request = ++mUserRequest;
        // Offset 0 means a fresh listing; pull-up may have been switched off when the previous
        // listing reached its total, so both directions are allowed again.
        if (mOffset == 0) {
            mPullGv.setMode(PullToRefreshBase.Mode.BOTH);
        }
        RequestParams params = new RequestParams();
        // The uid and sign from the user model are sent with every request, along with the filter
        // and paging values.
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("sex", mSexFilter);
        params.put("offset", mOffset);
        params.put("limit", mLimit);
        
        ApiHttpRequest.requestApiByPost("ApiUser.getUserList", params, new ApiRequestHandler(this) {
            @Override
            public void handlerSuccess(JSONObject result) {
                if (request != mUserRequest) {
                    return;
                }
                try {
                    // count is the total number of users for this filter, used below to tell when
                    // the last page has arrived.
                    int count = result.getInt("count");
                    JSONArray list = result.getJSONArray("list");
                    for(int i = 0; i < list.length(); i++) {
                        JSONObject userInfo = list.getJSONObject(i);
                        int uid = userInfo.getInt("Uid");
                        String userName = userInfo.getString("UserName");
                        String avatar = userInfo.getString("Avatar");
                        int sex = userInfo.getInt("Sex");
                        int age = userInfo.getInt("Age");
                        boolean online = userInfo.getBoolean("Online");
                        String pfxChar = userInfo.getString("PfxChar");
                        FriendModel model = new FriendModel(uid, userName, avatar, sex, pfxChar, online, age);
                        mFriendList.add(model);
                    }
                    mAdapter.notifyDataSetChanged();
                    // The offset grows by the rows actually returned, not by mLimit, so a short
                    // page is not skipped over.
                    mOffset += list.length();
                    mPullGv.onRefreshComplete();
                    // Example: with count 45 and mLimit 30, the first reply makes the list 30 long
                    // and pull-up stays on. The second adds 15, the size equals 45, and the grid
                    // is set to pull-down only. An empty result with count 0 also turns pull-up
                    // off.
                    if (count == mFriendList.size()) {
                        mPullGv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    if (mFriendList.size() == 0) {
                        // An empty result goes through handlerFailure so the empty view shows the
                        // message; the request number still matches, so it is not dropped as
                        // stale.
                        handlerFailure(200, "暂无好友");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handlerFailure(200, "数据解析失败");
                } 
            }
            
            @Override
            public void handlerFailure(int status, String msg) {
                // The base handling runs before the stale check, so it happens for dropped replies
                // too.
                super.handlerFailure(status, msg);
                if (request != mUserRequest) {
                    return;
                }
                // With nothing on screen the message goes into the empty view, and status -1 shows
                // the network error string instead of msg.
                if (mFriendList.size() == 0) {
                    mPullGvEv.getChildAt(0).setVisibility(View.GONE);
                    TextView tv = (TextView) mPullGvEv.getChildAt(1);
                    if (status == -1) { // -1 为网络错误
                        tv.setText(R.string.net_error);
                    } else {
                        tv.setText(msg);
                    }
                } else {
                    // With items already shown, other failures appear as a short toast and network
                    // errors show nothing here.
                    if (status != -1) {
                        Toast.makeText(FriendCircleActivity.this.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            
            @Override
            public void onFinish() {
                super.onFinish();
                // Unlike the other two callbacks, this one has no stale check, so the grid is
                // redrawn and the refresh indicator stopped whichever request finishes.
                mAdapter.notifyDataSetChanged();
                mPullGv.onRefreshComplete();
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
