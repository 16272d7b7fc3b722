/*
 * Fills a grid with the chosen image paths. The entry equal to "add_tag" shows the add-photo
 * drawable, and every other entry is loaded through the activity's image loader.
 */
package com.welravan.suipai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welravan.suipai.R;
import com.welravan.suipai.ui.home.SendTopicActivity;

import java.util.List;

/**
 * 发帖界面已选图片的网格适配器；最后一项 "add_tag" 是添加图片按钮
 */
public class TopicShareImgGvAdapter extends BaseAdapter<String> {
	private LayoutInflater mInflater;
	private SendTopicActivity mActivity;

	public TopicShareImgGvAdapter(SendTopicActivity activity, List<String> list) {
		super(list);
		mInflater = LayoutInflater.from(activity);
		mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used, so every call inflates a fresh cell; the close icon is hidden
		// on each one.
		View v = mInflater.inflate(R.layout.adapter_userphoto_gv_item, null);
		ImageView iv = (ImageView) v.findViewById(R.id.img_iv);
		v.findViewById(R.id.iv_close).setVisibility(View.GONE);

		String path = mList.get(position);
		if (path.equals("add_tag")) {
			iv.setImageResource(R.drawable.btn_add_photo);
		} else {
			// 本地图片的绝对路径，由图片加载工具按缩略图大小解码
			mActivity.mBigImageLoader.display(iv, path);
		}
		return v;
	}
}
