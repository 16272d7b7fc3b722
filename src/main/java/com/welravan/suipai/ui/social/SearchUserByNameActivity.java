/*
 * Searches users by the nickname passed in the launching intent and shows the matches in a
 * pull-to-refresh list, one page at a time. searchAction posts the keyword with mOffset and
 * mLimit. Its handler appends the parsed rows to mFriendList, which the adapter shares, and
 * advances mOffset by the number of rows received. A pull resets the offset and clears the list
 * before searching again, while reaching the last row asks for the next page. Each request takes a
 * number from mSearchRequest, and only the reply to the newest one changes the list or the empty
 * view.
 */
package com.welravan.suipai.ui.social;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.SearchFriendResultAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.FriendModel;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据昵称搜索用户
 */
public class SearchUserByNameActivity extends SuperActivity {

	private Button mBackBtn;

	private TextView mTitleTv;

	private LinearLayout mPullLvEv;

	private PullToRefreshListView mPullLv;

	private SearchFriendResultAdapter mFriendAdapter;

	private ArrayList<FriendModel> mFriendList;

	private String mKeyWord;

	/**
	 * Rows asked for per request, sent as limit.
	 */
	private int mLimit = 20;

	/**
	 * Rows received so far for this keyword, sent as offset; reset to 0 on a pull and advanced by
	 * each page's row count.
	 */
	private int mOffset;
	/**
	 * Number of the latest search request; replies to earlier ones are dropped.
	 */
	private int mSearchRequest = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user_by_name);

		searchAction();
	}

	@Override
	public void onInit() {
		super.onInit();

		mFriendList = new ArrayList<FriendModel>();

		mFriendAdapter = new SearchFriendResultAdapter(this, mFriendList);
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		mBackBtn = (Button) findViewById(R.id.btn_left);
		mBackBtn.setVisibility(View.VISIBLE);

		findViewById(R.id.btn_right).setVisibility(View.GONE);

		mTitleTv = (TextView) findViewById(R.id.tv_title);

		mPullLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
		mPullLvEv = (LinearLayout) findViewById(R.id.ll_empty_view);
		// The failure handler writes into this empty view: it hides child 0 and sets the text of
		// child 1, so the layout must keep a TextView at index 1.
		mPullLv.setEmptyView(mPullLvEv);
	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();

		// Read without a null check, so the launching intent must carry an extras bundle holding
		// the keyword.
		mKeyWord = getIntent().getExtras().getString("keyword");

		mTitleTv.setText(mKeyWord);

	}

	@Override
	public void onBindListener() {
		super.onBindListener();

		mBackBtn.setOnClickListener(mBackClickListener);

		mPullLv.setAdapter(mFriendAdapter);
		mPullLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Offset and list are reset together before the request, so the first page
				// replaces the rows on screen rather than being appended after them.
				mOffset = 0;
				mFriendList.clear();
				mFriendAdapter.notifyDataSetChanged();
				searchAction();
			}
		});

		mPullLv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Uses the current offset, so this asks for the page after the rows already shown.
				searchAction();
			}
		});

	}

	private void searchAction() {
		// Scrolling to the end again, or refreshing, while a page is still out asks again; the
		// earlier reply is then stale and must not be added as well.
		final int request = ++mSearchRequest;

		RequestParams params = new RequestParams();
		params.put("name", mKeyWord);
		params.put("offset", mOffset);
		params.put("limit", mLimit);

		ApiHttpRequest.requestApiByPost("ApiUser.searchUserByName", params,
				new ApiRequestHandler() {

					@Override
					public void handlerSuccess(JSONObject result) {
						if (request != mSearchRequest) {
							return;
						}
						try {
							JSONArray list = result.getJSONArray("list");
							int count = result.getInt("count");

							for (int i = 0; i < list.length(); i++) {
								JSONObject obj = list.getJSONObject(i);
								int uid = obj.getInt("Uid");
								String userName = obj.getString("UserName");
								String avatar = obj.getString("Avatar");
								int sex = obj.optInt("Sex");
								boolean online = obj.getBoolean("Online");
								String pfxChar = obj.getString("PfxChar");
								FriendModel model = new FriendModel(uid,
										userName, avatar, sex, pfxChar, online,
										0);
								mFriendList.add(model);
							}

							mFriendAdapter.notifyDataSetChanged();
							// Advances by the rows actually returned, not by mLimit, so pages of
							// 20, 20 and 5 leave the offset at 45.
							mOffset = mOffset + list.length();

							// Once the rows held match the server's total (45 after pages of 20,
							// 20 and 5, for example), pulling is turned off.
							if (count == mFriendList.size()) { // 最后一页显示
								mPullLv.onRefreshComplete();
								mPullLv.setMode(PullToRefreshBase.Mode.DISABLED);
							}

							if (mFriendList.size() == 0) {
								// An empty result goes through the failure path with a non-network
								// code, so its text is shown in the empty view.
								handlerFailure(200, "暂无好友");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// The rows read before the bad one stay; the offset moves past them so
							// the next page does not repeat them.
							mOffset = mFriendList.size();
							mFriendAdapter.notifyDataSetChanged();
							handlerFailure(200, "数据解析失败");
						}

					}

					@Override
					public void handlerFailure(int statusCode, String errorMsg) {
						super.handlerFailure(statusCode, errorMsg);
						// super.handlerFailure still runs for stale replies; only the screen
						// update below is skipped.
						if (request != mSearchRequest) {
							return;
						}
						// With no rows, the message replaces the empty view's first child; with
						// rows on screen, it appears as a toast. Status -1 selects the
						// network-error string in both cases.
						if (mFriendList.size() == 0) {
							mPullLvEv.getChildAt(0).setVisibility(View.GONE);
							TextView tv = (TextView) mPullLvEv.getChildAt(1);
							if (statusCode == -1) {
								tv.setText(R.string.net_error);
							} else {
								tv.setText(errorMsg);
							}
						} else {
							if (statusCode == -1) {
								Toast.makeText(getBaseContext(),
										R.string.net_error, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getBaseContext(), errorMsg,
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Runs for every reply, stale or not, so the refresh indicator stops
						// whenever a request finishes.
						mPullLv.onRefreshComplete();
					}

				});
	}
}
