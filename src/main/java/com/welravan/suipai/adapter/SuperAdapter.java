/*
 * Row adapters supply only findViews and initView. getView inflates the layout once per recycled
 * row, keeps the holder from findViews in the row's tag, and calls initView on every bind with the
 * current position.
 */
package com.welravan.suipai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welravan.suipai.SuperActivity;

import java.util.List;

/**
 * 通用列表适配器：每行只加载一次布局，findViews 得到的 ViewHolder 存在行视图的 tag 中，
 * 再由 initView 填充数据
 */
public abstract class SuperAdapter<T> extends BaseAdapter<T> {
	protected SuperActivity mActivity;
	protected LayoutInflater mInflater;
	private int mLayoutId;

	public SuperAdapter(SuperActivity activity, List<T> list, int layoutId) {
		super(list);
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with the parent but attachToRoot false applies the layout's params without
			// adding the row to the list itself.
			convertView = mInflater.inflate(mLayoutId, parent, false);
			holder = findViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		initView(position, holder);
		return convertView;
	}

	/**
	 * 查找行布局中的View
	 */
	public abstract ViewHolder findViews(View rootView);

	/**
	 * 用第 position 条数据填充行
	 */
	public abstract void initView(int position, ViewHolder holder);
}
