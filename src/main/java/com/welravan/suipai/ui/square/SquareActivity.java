/*
 * Reuses CategoryRequestActivity for the square screen by putting TOP=1 into its own launch intent
 * before the parent's onCreate runs, then sets the square title.
 */
package com.welravan.suipai.ui.square;

import android.os.Bundle;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.ui.home.CategoryRequestActivity;

/**
 * 广场：所有人的帖子，即标签页模式（无返回按钮）的 CategoryRequestActivity，可按标签、好友和性别筛选
 */
public class SquareActivity extends CategoryRequestActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 必须在 super.onCreate 之前放入，onInitViewData 会读取
		getIntent().putExtra(TOP, 1);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.tab_menu_square);
	}
}
