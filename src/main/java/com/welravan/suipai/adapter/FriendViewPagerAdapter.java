/*
 * Shows prebuilt views as pager pages. Each page object is the list's view itself, added to the
 * container on demand and removed again when the pager drops it.
 */
package com.welravan.suipai.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 好友界面的翻页适配器，页面就是传入的View（聊天列表、好友列表）
 */
public class FriendViewPagerAdapter extends PagerAdapter {
	private List<View> mList;

	public FriendViewPagerAdapter(List<View> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same instance is reused rather than recreated, so destroyItem must have detached it
		// before it is added again, since a view can have only one parent.
		View v = mList.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
