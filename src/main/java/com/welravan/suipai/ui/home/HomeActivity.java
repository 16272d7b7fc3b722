/*
 * Shows the home feed: a pull-to-refresh list of topics whose header holds an ad pager with page
 * dots and four category shortcuts. getTopicList fetches the index reply, refills in place the ad
 * and topic lists given to the two adapters, and ends the refresh; it runs once from onCreate and
 * again on each pull down. Tapping the title opens a tag popup built from held, cached or fetched
 * tags, with a nested popup for each tag that has sub-tags, while the filter button toggles a
 * fixed four-item popup. Each shortcut, filter item and leaf tag opens CategoryRequestActivity
 * with "top" set to 0 plus its own filter keys.
 */
package com.welravan.suipai.ui.home;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.CategoryAdapter;
import com.welravan.suipai.adapter.GalleryAdapter;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.CommentModel;
import com.welravan.suipai.model.SpecialTopicModel;
import com.welravan.suipai.model.TagModel;
import com.welravan.suipai.model.TopicModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.widget.QuickAction;
import com.welravan.suipai.widget.viewpagerindicator.CirclePageIndicator;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the one click listener for the title, filter button, right button and the four header
 * shortcuts, and dispatches on view id in onClick.
 */
public class HomeActivity extends SuperActivity implements View.OnClickListener {
	
	
	private Button mFilterBtn;
	private PullToRefreshListView mPullLv;
	private CategoryAdapter mAdapter;
	/**
	 * Passed to mAdapter in onInit; after that it is only cleared and refilled in place before
	 * notifyDataSetChanged and is never reassigned.
	 */
	private ArrayList<TopicModel> mList = new ArrayList<TopicModel>();
	/**
	 * Passed to mGalleryAdapter in onInit and, like mList, only cleared and refilled in place.
	 */
	private ArrayList<SpecialTopicModel> mGalleryList = new ArrayList<SpecialTopicModel>();
	private QuickAction mQuickAction;
	private LinearLayout mLvEv;
	private ImageView mRightBtn;
	private QuickAction mTagQuickAction;
	private GalleryAdapter mGalleryAdapter;
	private ViewPager mTopGallery;
	/**
	 * Null or empty means no tags are held, and then a title tap fetches them instead of opening
	 * the popup. It is filled from the cache in initTagPopupWindow or from the server in getTag.
	 */
	private ArrayList<TagModel> mTagList;
	private LayoutInflater mInflater;
	private Drawable mArrowDrawable;
	private TextView mTvTitle;
	private CirclePageIndicator mIndicator;
	private ImageView mIvCity;
	private ImageView mIvFun;
	private ImageView mIvFood;
	private ImageView mIvSuiPai;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
		// Starts the first feed load. Its reply touches mTopGallery, mIndicator and mPullLv, so
		// those views must be found before the reply arrives.
		getTopicList();
    }

    @Override
    public void onInit() {
		super.onInit();
		mTagList = new ArrayList<TagModel>();
		mInflater = LayoutInflater.from(this);
	    mArrowDrawable = getResources().getDrawable(R.drawable.arrow_down_gray);
	    mAdapter = new CategoryAdapter(this, mList, false);
	    mGalleryAdapter = new GalleryAdapter(this, mGalleryList);
    }

	@Override
	public void onFindViews() {
		super.onFindViews();
		mTvTitle = (TextView)findViewById(R.id.tv_title);
		mFilterBtn = (Button) findViewById(R.id.filter_btn);
		mRightBtn = (ImageView) findViewById(R.id.btn_right);
		
		mTagQuickAction = new QuickAction(mTvTitle);
		mQuickAction = new QuickAction(mFilterBtn);

		mPullLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
		mLvEv = (LinearLayout)findViewById(R.id.ll_empty_view);
		mLvEv.setVisibility(View.GONE);
		
		// The header holds the ad pager, its indicator and the four shortcut icons, so those are
		// looked up in v rather than in the activity layout.
		View v = LayoutInflater.from(this).inflate(R.layout.include_index_header, null);
		// Added before setAdapter, because on older ListView versions adding a header after the
		// adapter is set throws.
		mPullLv.getRefreshableView().addHeaderView(v);
		// Uses mAdapter from onInit, so onInit must have run before this method.
		mPullLv.setAdapter(mAdapter);
		// Only pull-down is enabled, so just onPullDownToRefresh is reached, and it reloads the
		// whole feed through getTopicList.
		mPullLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mTopGallery = (ViewPager)v.findViewById(R.id.view_pager_header);
		mTopGallery.setAdapter(mGalleryAdapter);
		mIndicator = (CirclePageIndicator)v.findViewById(R.id.indicator);
		mIvCity = (ImageView)v.findViewById(R.id.iv_city);
		mIvFun = (ImageView)v.findViewById(R.id.iv_fun);
		mIvFood = (ImageView)v.findViewById(R.id.iv_food);
		mIvSuiPai = (ImageView)v.findViewById(R.id.iv_suipai);
	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mTvTitle.setOnClickListener(this);
		mFilterBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		
		mIvCity.setOnClickListener(this);
		mIvFun.setOnClickListener(this);
		mIvFood.setOnClickListener(this);
		mIvSuiPai.setOnClickListener(this);
		
		mPullLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView> (){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getTopicList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
			}});
		
		
		// Stops touch interception on the header pager while it is touched
		mTopGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				PointF downP = new PointF();
				PointF curP = new PointF();
				int act = event.getAction();
				if ( act == MotionEvent.ACTION_DOWN||act == MotionEvent.ACTION_MOVE||act==MotionEvent.ACTION_UP) {
					((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
					if (downP.x == curP.x && downP.y == curP.y) {
						
					}
				}
				// Returning false leaves the event to the pager's own handling, so swiping between
				// ads still works.
				return false;

			}});
	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();
		// The tag popup is built first. If neither memory nor cache holds tags, this starts a
		// fetch whose reply builds the popup later.
		initTagPopupWindow();
		initPopupWindow();
	}

	/**
	 * Builds the fixed filter popup. Each item dismisses it, marks itself selected and opens the
	 * category screen with its own keys.
	 */
	private void initPopupWindow() {
		View item1 = mInflater.inflate(R.layout.popup_item, null);
		View item2 = mInflater.inflate(R.layout.popup_item, null);
		View item3 = mInflater.inflate(R.layout.popup_item, null);
		View item4 = mInflater.inflate(R.layout.popup_item, null);
		
		mQuickAction.addItem(item1, "看所有人");
		mQuickAction.addItem(item2, "只看好友");
		mQuickAction.addItem(item3, "只看男生");
		mQuickAction.addItem(item4, "只看女生");
		
		item1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				Bundle bundle = new Bundle();
				// The first item passes sex 0, and the others pass friend 1, sex 1 or sex 2
				// instead.
				bundle.putInt("sex", 0);
				bundle.putInt("top", 0);
				IntentUtil.redirect(HomeActivity.this, CategoryRequestActivity.class, false, bundle);
			}
		});
		
		item2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				Bundle bundle = new Bundle();
				bundle.putInt("top", 0);
				bundle.putInt("friend", 1);
				IntentUtil.redirect(HomeActivity.this, CategoryRequestActivity.class, false, bundle);
			}
		});
		
		item3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				Bundle bundle = new Bundle();
				bundle.putInt("top", 0);
				bundle.putInt("sex", 1);
				IntentUtil.redirect(HomeActivity.this, CategoryRequestActivity.class, false, bundle);
			}
		});
		
		item4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mQuickAction.onItemSelected(v);
				Bundle bundle = new Bundle();
				bundle.putInt("top", 0);
				bundle.putInt("sex", 2);
				IntentUtil.redirect(HomeActivity.this, CategoryRequestActivity.class, false, bundle);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_right:
			IntentUtil.redirect(HomeActivity.this, SendTopicActivity.class, false, null);
			break;
		case R.id.tv_title:
			filterTagDialog();
			break;
		case R.id.filter_btn:
			filterDialog();
			break;
		case R.id.iv_city:
			// The shortcuts build fixed tags with ids 2 to 5 and type 1 rather than taking them
			// from the fetched tag list, so they work before any tags are loaded.
			onTagItemClick(new TagModel(2, getString(R.string.tag_city), 1));
			break;
		case R.id.iv_fun:
			onTagItemClick(new TagModel(3, getString(R.string.tag_fun), 1));
			break;
		case R.id.iv_food:
			onTagItemClick(new TagModel(4, getString(R.string.tag_food), 1));
			break;
		case R.id.iv_suipai:
			onTagItemClick(new TagModel(5, getString(R.string.tag_suipai), 1));
			break;
		}
	}
	
	/**
	 * With no tags held, the tap only starts a fetch and the popup does not open on that tap. A
	 * later tap toggles it once the reply has built it.
	 */
	private void filterTagDialog() {
		if (mTagList == null || mTagList.size() == 0) {
			getTag();
		} else {
			if (mTagQuickAction.isShowing()) {
				mTagQuickAction.dismiss();
			}else{
				mTagQuickAction.show();
			}
		}
	}
	
	private void filterDialog() {
		// Toggles the popup: a tap while it is showing closes it.
		if (mQuickAction.isShowing()) {
			mQuickAction.dismiss();
		}else{
			mQuickAction.show();
		}
	}

	private void getTopicList() {
		String url = "ApiIndex.Index";
		ApiHttpRequest.requestApiByGet(url, new ApiRequestHandler() {
			@Override
			public void handlerSuccess(JSONObject result) {
				try {
					// The lists are cleared before parsing, so a JSONException partway through
					// leaves them partly filled; the adapters are then told what was added.
					mGalleryList.clear();
					JSONArray list = result.getJSONArray("ad");
					// An empty "ad" array hides the pager; a later refresh with ads shows it again.
					if (list.length()> 0) {
						mTopGallery.setVisibility(View.VISIBLE);
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj = list.getJSONObject(i);
							// Each ad needs both "p" and "l"; a missing key throws, which ends the
							// parse at that entry.
							String image = obj.getString("p");
							String link = obj.getString("l");
							SpecialTopicModel model = new SpecialTopicModel(image, link);
							mGalleryList.add(model);
						}
						mGalleryAdapter.notifyDataSetChanged();
						// The indicator is set again on each reload that has ads, after the
						// adapter is notified, so it follows the new pages.
						mIndicator.setViewPager(mTopGallery);
					}else{
						mTopGallery.setVisibility(View.GONE);
					}

					JSONArray topic = result.getJSONArray("topic");
					mList.clear();
					for (int i = 0; i < topic.length(); i++) {
						JSONObject obj = topic.getJSONObject(i);
						int id = obj.getInt("Id");
						String createTime = obj.getString("CreateTime");
						int online = obj.getInt("Online");
						ArrayList<String> pics = new ArrayList<String>();
						JSONArray picsList = obj.getJSONArray("Pics");
						for (int j = 0; j < picsList.length(); j++) {
							String str = picsList.getString(j);
							pics.add(str);
						}

						String avatar = obj.getString("Avatar");
						String userName = obj.getString("UserName");
						String content = obj.getString("Content");
						String title = obj.getString("Title");
						int uid = obj.getInt("Uid");
						// optInt gives 0 when "DiggCnt" is missing, unlike the get calls around
						// it, which throw and end the parse.
						int diggCount = obj.optInt("DiggCnt");
						boolean isDigg = obj.getBoolean("IsDigged");
						
						JSONArray diggdArray = obj.getJSONArray("DiggedUser");
						JSONArray commentArray = obj.getJSONArray("CommentList");
						
						ArrayList<UserModel> diggedList = new ArrayList<UserModel>();
						ArrayList<CommentModel> commentList = new ArrayList<CommentModel>();
						
						for (int k = 0; k < diggdArray.length(); k++) {
							JSONObject diggObj = diggdArray.getJSONObject(k);
							UserModel user = new UserModel();
							// Digged-user entries carry only UserId and UserName, so avatar and
							// sign are left blank.
							user.setAvatar("");
							user.setSign("");
							user.setUserId(diggObj.getInt("UserId"));
							user.setUserName(diggObj.getString("UserName"));
							diggedList.add(user);
						}
						
						for (int l = 0; l < commentArray.length(); l++) {
							JSONObject cmtObj = commentArray.getJSONObject(l);
							CommentModel cmt = new CommentModel();
							cmt.setAvatar(cmtObj.getString("Avatar"));
							cmt.setContent(cmtObj.getString("Content"));
							cmt.setUserId(cmtObj.getInt("UserId"));
							cmt.setUserName(cmtObj.getString("UserName"));
							commentList.add(cmt);
						}

						TopicModel data = new TopicModel(id,createTime,online,pics,avatar,userName,content,title,uid,diggCount,isDigg,commentList,diggedList);
						mList.add(data);
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					mGalleryAdapter.notifyDataSetChanged();
					mAdapter.notifyDataSetChanged();
				}
				// Runs after success and after a parse error alike, so the pull spinner always
				// ends.
				mPullLv.onRefreshComplete();
			}
			@Override
			public void handlerFailure(int status, String msg) {
				super.handlerFailure(status, msg);
				// Ends the spinner on network failure too, and the lists keep their previous
				// content.
				mPullLv.onRefreshComplete();
				Toast.makeText(HomeActivity.this.getBaseContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fetches the tag tree. Only handlerSuccess is overridden here, so a failed fetch leaves
	 * mTagList as it was and the next title tap tries again.
	 */
	private void getTag() {
		ApiHttpRequest.requestApiByGet("ApiTopic.getTag", new ApiRequestHandler() {
			@Override
			public void handlerSuccess(JSONObject result) {
				// Tags are fetched only while none are held, so a held list means an earlier reply
				// already built the popup.
				if (mTagList != null && mTagList.size() > 0) {
					return;
				}
				// mTagList can be null when the cache held nothing, because initTagPopupWindow
				// assigns the cache result directly.
				if (mTagList == null) {
					mTagList = new ArrayList<TagModel>();
				}else{
					mTagList.clear();
				}
				// A leading tag with id 0 and an empty sub-list is always first, so picking it
				// opens the category screen straight away.
				TagModel all = new TagModel(0, "全部", 1);
				all.setSubList(new ArrayList<TagModel>());
				mTagList.add(all);
				try {
					JSONArray list = result.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						// Each top tag carries a "Sub" array. An empty array makes the tag a leaf
						// that opens directly; a non-empty one, say two entries, gives it a nested
						// popup with two rows.
						TagModel tag = new TagModel(obj.getInt("Id"), obj.getString("Name"), obj.getInt("Type"));
						ArrayList<TagModel> subList = new ArrayList<TagModel>();
						JSONArray sub = obj.getJSONArray("Sub");
						for (int j = 0; j < sub.length(); j++) {
							JSONObject subObj = sub.getJSONObject(j);
							TagModel subTag = new TagModel(subObj.getInt("Id"), subObj.getString("Name"), subObj.getInt("Type"));
							subList.add(subTag);
						}
						tag.setSubList(subList);
						mTagList.add(tag);
					}
					// Cache the tags for one day (seconds)
					mACache.put("cache_tag_key", mTagList, 86400);
					if (mTagList.size()>0) {
						// initTagPopupWindow adds items to the existing mTagQuickAction without
						// clearing it, so only the first successful reply may build it.
						initTagPopupWindow();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// No popup was built, so a later tap on the title fetches again.
					mTagList.clear();
				}
			}
			
		});
	}
	
	/**
	 * Uses the tags held in memory or, failing that, the cached copy. With neither it fetches, and
	 * the fetch reply calls back here to build the rows.
	 */
	private void initTagPopupWindow() {
		if (mTagList == null || mTagList.size() == 0) {
			// The cached object is cast without a check, so it must be the ArrayList of TagModel
			// that getTag stored under the same key.
			mTagList = (ArrayList<TagModel>) mACache.getAsObject("cache_tag_key");
		}
		
		if (mTagList != null && mTagList.size() > 0) {
			for (int i = 0; i < mTagList.size(); i++) {
				final TagModel tag = mTagList.get(i);
				View item = mInflater.inflate(R.layout.popup_item, null);
				final TextView itemTv = (TextView) item.findViewById(R.id.item);
				itemTv.setText(tag.getName());
				mTagQuickAction.addItem(item);
				
				final ArrayList<TagModel> subList = tag.getSubList();
				// Each top tag gets its own sub popup anchored to the title, built even when the
				// tag has no sub-tags.
				final QuickAction mSubTagQuickAction = new QuickAction(mTvTitle);
				for (int j = 0; j < subList.size(); j++) {
					// The down arrow marks a row that opens sub-tags. It is set once, at j 0, so a
					// tag with three sub-tags gets one arrow and a tag with none stays plain.
					if (j== 0) {
						itemTv.setCompoundDrawablesWithIntrinsicBounds(null, null, mArrowDrawable, null);
					}
					
					final TagModel subTag = subList.get(j);
					View item2 = mInflater.inflate(R.layout.popup_item, null);
					TextView itemTv2 = (TextView) item2.findViewById(R.id.item);
					itemTv2.setText(subTag.getName());
					mSubTagQuickAction.addItem(item2);
					item2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Marks the selection on the top popup, closes both popups and opens
							// the category for the sub-tag.
							mTagQuickAction.onItemSelected(v);
							mTagQuickAction.dismiss();
							mSubTagQuickAction.dismiss();
							onTagItemClick(subTag);
						}
					});
				}
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTagQuickAction.onItemSelected(v);
						mTagQuickAction.dismiss();
						// Leaf tags open the category at once, while a tag with sub-tags shows its
						// nested popup instead; the leading id 0 tag therefore always opens
						// directly.
						if (subList.size()==0) {
							onTagItemClick(tag);
						}else{
							mSubTagQuickAction.show();
						}
					}
				});
			}
		}else{
			getTag();
		}
	}

	private void onTagItemClick(TagModel tag) {
		Bundle bundle = new Bundle();
		// The whole TagModel is passed serialised under "tag_id", together with "top" 0.
		bundle.putSerializable("tag_id", tag);
		bundle.putInt("top", 0);
		IntentUtil.redirect(HomeActivity.this, CategoryRequestActivity.class, false, bundle);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, goes to the parent activity, so this activity must be hosted
		// inside one, since getParent() is null otherwise.
		return getParent().onKeyDown(keyCode, event);
	}

}
