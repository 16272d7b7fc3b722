/*
 * Shows the about screen: a title bar with a back button and no right button, and a line with the
 * app version read from the manifest meta data.
 */
package com.welravan.suipai.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.util.ManifestMetaDataUtil;

public class AboutActivity extends SuperActivity {

	private Button mBtnLeft;
	private Button mBtnRight;
	private TextView mTvTitle;
	private TextView mTvVersionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	public void onFindViews() {
		super.onFindViews();
		mBtnLeft = (Button) findViewById(R.id.btn_left);
		mBtnRight = (Button) findViewById(R.id.btn_right);
		// The right title-bar button is hidden because this screen has no action besides going
		// back.
		mBtnRight.setVisibility(View.GONE);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvTitle.setText(R.string.ac_setting_about);

		mTvVersionName = (TextView) findViewById(R.id.tv_version_name);
	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();
		// The version name fills the version_name format string; this relies on mTvVersionName
		// having been looked up in onFindViews first.
		mTvVersionName.setText(getString(R.string.version_name, ManifestMetaDataUtil.getVersionName(this)));
	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mBtnLeft.setOnClickListener(mBackClickListener);
	}

}
