/*
 * Shows a paged, pull-to-refresh list of topics from ApiTopic.getList, narrowed by an optional
 * tag, a sex filter and a friends-only flag that arrive as intent extras and can be changed
 * through two QuickAction popup menus. Every change of filter or tag goes through reloadTopicList,
 * which clears the list, resets the offset and fetches page one. Pulling up fetches the next page
 * at the current offset. Replies are parsed into TopicModel objects and appended to mTopicList,
 * the list the CategoryAdapter shows, and a request counter discards replies to superseded
 * requests. Tags for the title menu come from a cache or, when the cache has none, from
 * ApiTopic.getTag.
 */
package com.welravan.suipai.ui.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.CategoryAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.CommentModel;
import com.welravan.suipai.model.TagModel;
import com.welravan.suipai.model.TopicModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.util.Debug;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.widget.QuickAction;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看不同类型的贴子的activity
 */
public class CategoryRequestActivity extends SuperActivity implements
		OnClickListener {
	/**
	 * Extra key under which the caller passes a serialized TagModel, read with getSerializable; a
	 * missing tag means no tag filter.
	 */
	public static final String TAG = "tag_id";
	// 筛选性别
	public static final String SEX = "sex";
	/**
	 * Extra key; 1 limits the list to friends and, when no tag is given, titles the screen as the
	 * timeline.
	 */
	public static final String FRIEND = "friend";
	// 为1时隐藏返回按钮
	public static final String TOP = "top";

	private Button mBackBtn;
	private Button mFilterBtn;

	private TextView mTvTitle;

	private ImageView mRightBtn;

	private PullToRefreshListView mPullLv;
	private LinearLayout mLvEv;

	/**
	 * Backing list handed to mCategoryAdapter in onInit; it is changed in place and the adapter
	 * notified after each change.
	 */
	private ArrayList<TopicModel> mTopicList;
	/**
	 * Top-level tags for the title menu, each carrying its sub-tags; empty until loaded from the
	 * cache or the server.
	 */
	private ArrayList<TagModel> mTagList;
	private LayoutInflater mInflater;

	/**
	 * Count of topics already received, sent as the next page's offset; after two pages of 10 it
	 * is 20.
	 */
	private int mOffset = 0;
	private int mLimit = 10;
	/**
	 * 0 shows everyone, 1 only boys and 2 only girls, matching the filter menu items.
	 */
	private int mSexFilter = 0;
	private CategoryAdapter mCategoryAdapter;
	/**
	 * Current tag filter, or null for no tag; a tag whose id is -1 also sends no tagid.
	 */
	private TagModel mTagModel;
	private int mFriendFilter = 0;
	private int mTop = 0;
	/**
	 * Number of the latest topic request; replies to earlier ones are dropped.
	 */
	private int mTopicRequest = 0;
	/**
	 * Menu anchored on the title that lists the top-level tags; mQuickAction is the filter menu
	 * anchored on the filter button.
	 */
	private QuickAction mTagQuickAction;
	private QuickAction mQuickAction;
	private Drawable mArrowDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_request);
	}

	@Override
	public void onInit() {
		super.onInit();
		mTagList = new ArrayList<TagModel>();
		mInflater = LayoutInflater.from(this);
		mArrowDrawable = getResources().getDrawable(R.drawable.arrow_down_gray);
		mTopicList = new ArrayList<TopicModel>();
		mCategoryAdapter = new CategoryAdapter(this, mTopicList, true);
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		mBackBtn = (Button) findViewById(R.id.btn_left);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mFilterBtn = (Button) findViewById(R.id.filter_btn);
		mRightBtn = (ImageView) findViewById(R.id.btn_right);

		mTagQuickAction = new QuickAction(mTvTitle);
		mQuickAction = new QuickAction(mFilterBtn);

		mPullLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
		mLvEv = (LinearLayout) findViewById(R.id.ll_empty_view);
		// While mTopicList is empty the list shows ll_empty_view, whose children the request
		// handlers reuse to show an error or no-topics message.
		mPullLv.setEmptyView(mLvEv);

	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mTvTitle.setOnClickListener(this);
		mBackBtn.setOnClickListener(mBackClickListener);
		mFilterBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mPullLv.setAdapter(mCategoryAdapter);
		// Pull-down restarts from page one; pull-up appends the next page at the current mOffset.
		mPullLv
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						reloadTopicList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getTopicList();
					}
				});
	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();
		Bundle data = getIntent().getExtras();
		// With no extras at all the screen closes without fetching anything.
		if (data == null) {
			finish();
		} else {
			mTagModel = (TagModel) data.getSerializable(TAG);
			mSexFilter = data.getInt(SEX, 0);
			mFriendFilter = data.getInt(FRIEND, 0);
			mTop = data.getInt(TOP, 0);
			if (mTop == 1) {
				mBackBtn.setVisibility(View.GONE);
			}
			// Title precedence is tag name, then the timeline title when friends only is on, else
			// the home title; the filter handlers later compare this text to decide the friend
			// flag.
			String title = getString(R.string.home_title);
			if (mTagModel != null) {
				title = mTagModel.getName();
			} else if (mFriendFilter == 1) {
				title = getString(R.string.title_timeline);
			}
			mTvTitle.setText(title);

			// Page one is requested before the menus are built; initTagPopupWindow may start a tag
			// fetch of its own when the cache holds no tags.
			getTopicList();
			initTagPopupWindow();
			initPopupWindow();
		}
	}

	/**
	 * filter dialog
	 */
	private void initPopupWindow() {
		LayoutInflater inflater = LayoutInflater.from(this);

		View item1 = inflater.inflate(R.layout.popup_item, null);
		View item2 = inflater.inflate(R.layout.popup_item, null);
		View item3 = inflater.inflate(R.layout.popup_item, null);
		View item4 = inflater.inflate(R.layout.popup_item, null);
		// In friend mode the menu leaves out friends only, so item2 is inflated but never added.
		if (mFriendFilter == 1) {
			mQuickAction.addItem(item1, "看所有人");
			mQuickAction.addItem(item3, "只看男生");
			mQuickAction.addItem(item4, "只看女生");
		} else {
			mQuickAction.addItem(item1, "看所有人");
			mQuickAction.addItem(item2, "只看好友");
			mQuickAction.addItem(item3, "只看男生");
			mQuickAction.addItem(item4, "只看女生");
		}
		// The current sex filter is pre-marked only outside friend mode; in friend mode no item
		// starts marked.
		if (mFriendFilter != 1) {
			if (mSexFilter == 0) {
				mQuickAction.onItemSelected(item1);
			} else if (mSexFilter == 1) {
				mQuickAction.onItemSelected(item3);
			} else if (mSexFilter == 2) {
				mQuickAction.onItemSelected(item4);
			}
		}
		// 看所有人
		item1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				// Each filter reloads only when its value actually changes, so choosing the
				// current option just closes the menu; friends only stays on, as for the sex items,
				// only while the title is the timeline title.
				String titleStr = mTvTitle.getText().toString();
				int friendFilter = titleStr.equals(getString(R.string.title_timeline)) ? 1 : 0;
				if (mSexFilter != 0 || mFriendFilter != friendFilter) {
					mFriendFilter = friendFilter;
					mSexFilter = 0;
					reloadTopicList();
				}
			}
		});
		// 只看好友
		item2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				// Turns friends on and resets sex to everyone; if friends is already on, the tap
				// just closes the menu.
				if (mFriendFilter != 1) {
					mFriendFilter = 1;
					mSexFilter = 0;
					reloadTopicList();
				}
			}
		});

		// 只看男生
		item3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				// Friends only stays on only while the title still reads as the timeline; after a
				// tag is picked the title is the tag name, so the flag becomes 0.
				if (mSexFilter != 1) {
					String titleStr = mTvTitle.getText().toString();
					if (titleStr.equals(getString(R.string.title_timeline))) {
						mFriendFilter = 1;
					} else {
						mFriendFilter = 0;
					}
					mSexFilter = 1;
					reloadTopicList();
				}
			}
		});

		// 只看女生
		item4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				// Same rule as the boys item, with sex value 2.
				if (mSexFilter != 2) {
					String titleStr = mTvTitle.getText().toString();
					if (titleStr.equals(getString(R.string.title_timeline))) {
						mFriendFilter = 1;
					} else {
						mFriendFilter = 0;
					}

					mSexFilter = 2;
					reloadTopicList();
				}
			}
		});
	}

	private void reloadTopicList() {
		// Offset goes back to 0, the list is emptied and the adapter told at once so old rows
		// vanish, and pull-up is re-enabled in case the last full list had turned it off.
		mOffset = 0;
		mTopicList.clear();
		mPullLv.setMode(Mode.BOTH);
		if (mCategoryAdapter != null) {
			mCategoryAdapter.notifyDataSetChanged();
		}
		getTopicList();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_right:
			IntentUtil.redirect(this, SendTopicActivity.class, false, null);
			break;
		case R.id.tv_title:
			filterTagDialog();
			break;
		case R.id.filter_btn:
			filterDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * filter dialog
	 */
	private void filterTagDialog() {
		// With no tags held, a tap only starts the fetch; the menu appears on a later tap once
		// getTag has built it.
		if (mTagList == null || mTagList.size() == 0) {
			getTag();
		} else {
			if (mTagQuickAction.isShowing()) {
				mTagQuickAction.dismiss();
			} else {
				mTagQuickAction.show();
			}
		}
	}

	private void filterDialog() {
		if (mQuickAction.isShowing()) {
			mQuickAction.dismiss();
		} else {
			mQuickAction.show();
		}
	}

	private void getTopicList() {
		// A filter, tag or pull-down that restarts the list while a page is still out makes that
		// page's reply stale, so it must not be added to the new list.
		final int request = ++mTopicRequest;
		String url = "ApiTopic.getList";
		Debug.Log("url = " + url);
		RequestParams params = new RequestParams();
		params.put("offset", mOffset);
		params.put("limit", mLimit);
		params.put("uid", mUserModel.getUserId());
		params.put("sign", mUserModel.getSign());
		params.put("sex", mSexFilter);
		params.put("friend", mFriendFilter);

		// A tag id of -1 sends no tagid, so the request carries no tag restriction.
		if (mTagModel != null && mTagModel.getId() != -1) {
			params.put("tagid", mTagModel.getId());
		}
		ApiHttpRequest.requestApiByPost(url, params,
				new ApiRequestHandler(this) {

					@Override
					public void handlerSuccess(JSONObject result) {
						if (request != mTopicRequest) {
							return;
						}
						try {
							// count is the total the server reports for these filters; it decides
							// below when paging stops.
							int count = result.getInt("count");
							JSONArray list = result
									.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject obj = list.getJSONObject(i);
								int id = obj.getInt("Id");
								String createTime = obj
										.getString("CreateTime");
								int online = obj
										.getInt("Online");
								ArrayList<String> pics = new ArrayList<String>();
								JSONArray picsList = obj
										.getJSONArray("Pics");
								for (int j = 0; j < picsList.length(); j++) {
									String str = picsList.getString(j);
									pics.add(str);
								}
								String avatar = obj
										.getString("Avatar");
								String userName = obj
										.getString("UserName");
								String content = obj
										.getString("Content");
								String title = obj
										.getString("Title");
								int uid = obj.getInt("Uid");
								// DiggCnt uses optInt, so a missing value becomes 0; the other
								// fields use get methods that throw, which lands in the catch with
								// the topics parsed so far kept.
								int diggCount = obj.optInt("DiggCnt");
								boolean isDigg = obj.getBoolean("IsDigged");
								JSONArray diggdArray = obj
										.getJSONArray("DiggedUser");
								JSONArray commentArray = obj
										.getJSONArray("CommentList");
								ArrayList<UserModel> diggedList = new ArrayList<UserModel>();
								ArrayList<CommentModel> commentList = new ArrayList<CommentModel>();
								for (int k = 0; k < diggdArray.length(); k++) {
									JSONObject diggObj = diggdArray
											.getJSONObject(k);
									// Users who dug a topic arrive with only id and name, so
									// avatar and sign are set to empty strings.
									UserModel user = new UserModel();
									user.setAvatar("");
									user.setSign("");
									user.setUserId(diggObj.getInt("UserId"));
									user.setUserName(diggObj
											.getString("UserName"));
									diggedList.add(user);
								}

								for (int l = 0; l < commentArray.length(); l++) {
									JSONObject cmtObj = commentArray
											.getJSONObject(l);
									CommentModel cmt = new CommentModel();
									cmt.setAvatar(cmtObj.getString("Avatar"));
									cmt.setContent(cmtObj.getString("Content"));
									cmt.setUserId(cmtObj.getInt("UserId"));
									cmt.setUserName(cmtObj
											.getString("UserName"));
									commentList.add(cmt);
								}
								TopicModel data = new TopicModel(id,
										createTime, online, pics, avatar,
										userName, content, title, uid,
										diggCount, isDigg, commentList,
										diggedList);
								mTopicList.add(data);
							}
							// With count 23 and limit 10 the pages hold 10, 10 and 3; after the
							// third, mTopicList holds 23 and the next check turns pull-up off.
							mOffset = mOffset + list.length();
							mCategoryAdapter.notifyDataSetChanged();
							mPullLv.onRefreshComplete();
							// Once every reported topic is held, only pull-down stays enabled
							// until reloadTopicList switches back to BOTH.
							if (count <= mTopicList.size()) {
								mPullLv.setMode(Mode.PULL_FROM_START);
							}
							// An empty first page is routed through handlerFailure so the empty
							// view shows the no-topics text; the request check there passes
							// because the number is unchanged.
							if (mTopicList.size() == 0) {
								handlerFailure(200, "暂无帖子列表");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// The topics parsed before the bad one stay; the offset moves past
							// them so the next page does not repeat them.
							mOffset = mTopicList.size();
							mCategoryAdapter.notifyDataSetChanged();
							mPullLv.onRefreshComplete();
							if (mTopicList.size() == 0) {
								// Expects the empty view's first child to be hidden for messages
								// and its second child to be the TextView that shows them.
								mLvEv.getChildAt(0).setVisibility(View.GONE);
								TextView tv = (TextView) mLvEv.getChildAt(1);
								tv.setText(R.string.net_error);
							}
						}
					}

					@Override
					public void handlerFailure(int status, String msg) {
						// The base handler runs before the staleness check, so it sees stale
						// failures too.
						super.handlerFailure(status, msg);
						if (request != mTopicRequest) {
							return;
						}
						mPullLv.onRefreshComplete();
						// The message replaces the empty view text only when no topics are shown;
						// a failed later page only stops the refresh indicator.
						if (mTopicList.size() == 0) {
							mLvEv.getChildAt(0).setVisibility(View.GONE);
							TextView tv = (TextView) mLvEv.getChildAt(1);
							tv.setText(msg);
							mCategoryAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private void getTag() {
		// Fetched with GET and no parameters; each tag in the reply has Id, Name, Type and a Sub
		// array of the same shape.
		ApiHttpRequest.requestApiByGet("ApiTopic.getTag",
				new ApiRequestHandler() {
					@Override
					public void handlerSuccess(JSONObject result) {
						// Tags are fetched only while none are held, so a held list means an
						// earlier reply already built the menu.
						if (mTagList != null && mTagList.size() > 0) {
							return;
						}
						if (mTagList == null) {
							mTagList = new ArrayList<TagModel>();
						} else {
							mTagList.clear();
						}
						try {
							JSONArray list = result
									.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject obj = list.getJSONObject(i);
								TagModel tag = new TagModel(obj
										.getInt("Id"), obj
										.getString("Name"), obj
										.getInt("Type"));
								ArrayList<TagModel> subList = new ArrayList<TagModel>();
								JSONArray sub = obj
										.getJSONArray("Sub");
								for (int j = 0; j < sub.length(); j++) {
									JSONObject subObj = sub.getJSONObject(j);
									TagModel subTag = new TagModel(subObj
											.getInt("Id"),
											subObj
													.getString("Name"),
											subObj.getInt("Type"));
									subList.add(subTag);
								}
								tag.setSubList(subList);
								mTagList.add(tag);
							}
							// Caching the tags under cache_tag_key with a lifetime of 60*60*24
							// lets initTagPopupWindow build the menu without a fetch.
							mACache.put("cache_tag_key", mTagList, 60 * 60 * 24);
							// An empty reply builds no menu and leaves mTagList empty, so the next
							// title tap fetches again.
							if (mTagList.size() > 0) {
								initTagPopupWindow();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// No menu was built, so a later tap on the title fetches again.
							mTagList.clear();
						}
					}
				});
	}

	/**
	 * 标签筛选菜单，有子标签的项点击后弹出二级菜单
	 */
	private void initTagPopupWindow() {
		// The cached value is cast back to the list type that getTag stores.
		if (mTagList == null || mTagList.size() == 0) {
			mTagList = (ArrayList<TagModel>) mACache.getAsObject("cache_tag_key");
		}
		// With neither held nor cached tags it fetches and returns; getTag calls back into this
		// method after a non-empty reply.
		if (mTagList == null || mTagList.size() == 0) {
			getTag();
			return;
		}
		// Each top-level tag becomes one item; a tag with sub-tags gets its own sub-menu, also
		// anchored on the title.
		for (int i = 0; i < mTagList.size(); i++) {
			final TagModel tag = mTagList.get(i);
			View item = mInflater.inflate(R.layout.popup_item, null);
			TextView itemTv = (TextView) item.findViewById(R.id.item);
			itemTv.setText(tag.getName());
			mTagQuickAction.addItem(item);
			// 二级菜单
			final ArrayList<TagModel> subList = tag.getSubList();
			final QuickAction mSubTagQuickAction = new QuickAction(mTvTitle);
			for (int j = 0; j < subList.size(); j++) {
				// The down arrow is set once, at the first sub-tag, so any tag with at least one
				// sub-tag shows it.
				if (j == 0) {
					itemTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
							mArrowDrawable, null);
				}
				final TagModel subTag = subList.get(j);
				View item2 = mInflater.inflate(R.layout.popup_item, null);
				TextView itemTv2 = (TextView) item2.findViewById(R.id.item);
				itemTv2.setText(subTag.getName());
				mSubTagQuickAction.addItem(item2);
				item2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picking a sub-tag closes both menus and filters by that sub-tag.
						mTagQuickAction.onItemSelected(v);
						mTagQuickAction.dismiss();
						mSubTagQuickAction.dismiss();
						onTagItemClick(subTag);
					}
				});
			}
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTagQuickAction.onItemSelected(v);
					mTagQuickAction.dismiss();
					// A tag without sub-tags filters directly; otherwise the tap only opens its
					// sub-menu.
					if (subList.size() == 0) {
						onTagItemClick(tag);
					} else {
						mSubTagQuickAction.show();
					}

				}
			});
		}
	}

	private void onTagItemClick(TagModel tag) {
		// Applying a tag also sets the title to its name, which makes later sex choices set the
		// friend flag to 0, and the list restarts from page one.
		mTagModel = tag;
		mTvTitle.setText(tag.getName());
		reloadTopicList();
	}

}
