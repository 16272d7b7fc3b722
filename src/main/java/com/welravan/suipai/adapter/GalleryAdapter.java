/*
 * Builds one centre-cropped ImageView per topic for a pager and loads its image through the
 * activity's big-image loader. A tap calls IntentUtil.openUrl with that topic's link.
 */
package com.welravan.suipai.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.model.SpecialTopicModel;
import com.welravan.suipai.util.IntentUtil;

import java.util.List;

/**
 * 首页顶部广告的翻页适配器，点击图片打开其链接
 */
public class GalleryAdapter extends PagerAdapter {
	private SuperActivity mActivity;
	private List<SpecialTopicModel> mList;

	public GalleryAdapter(SuperActivity activity, List<SpecialTopicModel> list) {
		mActivity = activity;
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
	public int getItemPosition(Object object) {
		// 刷新后重建所有页面，以显示新的广告
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// data is final so the click listener captures this page's topic, not whatever the pager
		// shows when the tap happens.
		final SpecialTopicModel data = mList.get(position);
		ImageView iv = new ImageView(mActivity);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The load runs on a background thread with no placeholder, so the page stays blank until
		// the bitmap is posted back.
		mActivity.mBigImageLoader.display(iv, data.getImage());
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.openUrl(mActivity, data.getLink());
			}
		});
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
