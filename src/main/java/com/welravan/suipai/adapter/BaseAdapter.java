/*
 * Supplies the count, item and id parts of a list adapter from one list held by reference;
 * subclasses only supply getView. The id is the row position.
 */
package com.welravan.suipai.adapter;

import java.util.List;

/**
 * 适配器基类：条目数量、条目和 id 都取自构造时传入的列表
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {
	protected List<T> mList;

	public BaseAdapter(List<T> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
