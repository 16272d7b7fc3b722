/*
 * Pages through a list of drawable resource ids. Each page's ImageView is created when the pager
 * asks for it and removed from the container when the pager drops the page.
 */
package com.welravan.suipai.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 引导页适配器，每页一张全屏图片
 */
public class DescAdapter extends PagerAdapter {
	private Context mContext;
	private List<Integer> mList;

	public DescAdapter(Context context, List<Integer> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page object, so an identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(mContext);
		// FIT_XY stretches the drawable to fill the whole page and ignores its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageResource(mList.get(position));
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
