/*
 * Shows a swipeable full-screen pager of images whose URLs come from the intent extra "urls",
 * opening at the extra "position". Each page is a WebImageDetailFragment built by the inner
 * FragmentStatePagerAdapter. On each page selection and each setPrimaryItem, the current page's
 * WebView is handed to the WebViewPager and the "n/total" counter is refreshed. The save button
 * copies the current image's full-size file from the ImageLoader cache into a folder on external
 * storage and asks the media scanner to index it. The fragments enable the bottom bar and save
 * button once their image is displayed.
 */
package com.welravan.suipai.ui.common;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.framework.imageloader.ImageLoader;
import com.welravan.suipai.util.FileUtil;
import com.welravan.suipai.util.StorageUtils;
import com.welravan.suipai.util.UiHelper;
import com.welravan.suipai.widget.WebViewPager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ShowOriginalImageActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Replaced in onCreate by the intent's list, which may be null; that case finishes the
	 * activity.
	 */
	private List<String> imagesUrls = new LinkedList<String>();

	/**
	 * Public so WebImageDetailFragment can disable and dim the save controls while loading and
	 * re-enable them in showImage.
	 */
	public View bottomBar;

	public ImageView saveBtn;

	private WebViewPager mPager;
	private ImageLoader mImageLoader;

	private ImagePagerAdapter mAdapter;
	private TextView pageNumTv;
	private int imagePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_original_imge_view);

		Intent intent = getIntent();
		imagesUrls = intent.getStringArrayListExtra("urls");
		imagePosition = intent.getIntExtra("position", 0);
		// Negative positions are clamped to 0, so only a position past the end finishes the
		// activity, e.g. position 5 with 3 URLs.
		imagePosition = imagePosition > 0 ? imagePosition : 0;
		if (imagesUrls == null
				|| imagesUrls.isEmpty()
				|| imagePosition >= imagesUrls.size()
				|| imagePosition < 0) {
			finish();
			return;
		}

		// initView must run first, because the listener and the adapter setup use mPager and
		// pageNumTv, which it looks up.
		initView();
		initListener();
		initData();
	}

	private void initData() {
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(imagePosition);
		// Sets the counter and the pager's WebView for the opening page directly rather than
		// waiting for a page-change callback.
		refreshCurrentPageInfo(imagePosition);
	}

	private void initListener() {
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int newPage) {
				refreshCurrentPageInfo(newPage);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Shows a 1-based counter, so page 0 of 3 reads "1/3"; with a single image the counter is
	 * hidden.
	 */
	private void refreshCurrentPageInfo(int newPage) {
		if (imagesUrls.size() <= 1) {
			pageNumTv.setVisibility(View.GONE);
		} else {
			pageNumTv.setVisibility(View.VISIBLE);
			pageNumTv.setText(String.format("%s/%s", newPage + 1,
				imagesUrls.size()));
		}
		// instantiateItem returns the fragment the adapter already holds for the page; its WebView
		// is null until the fragment has created its view.
		mPager.setCurrentPageWebView(((WebImageDetailFragment) mAdapter.instantiateItem(mPager,
			newPage)).getWebView());
	}

	private void initView() {
		DisplayMetrics dm = UiHelper.getDisplayMetrics(this);
		String dir = StorageUtils.getCacheDirectory(this).getPath();
		mImageLoader = new ImageLoader(this, dir, dm.widthPixels, dm.heightPixels);

		bottomBar = findViewById(R.id.bottom_bar);
		// The save controls stay disabled and half transparent (alpha 128 of 255) until a fragment
		// has shown its image.
		bottomBar.setEnabled(false);
		saveBtn = (ImageView) findViewById(R.id.save);
		saveBtn.getDrawable().setAlpha(128);
		saveBtn.setOnClickListener(this);

		pageNumTv = (TextView) findViewById(R.id.page_num);
		mPager = (WebViewPager) findViewById(R.id.pager);
		// Keeps one page on each side alive, so neighbours download while the current page is
		// viewed.
		mPager.setOffscreenPageLimit(1);
		mPager.setPageMargin(40);
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return imagesUrls.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = imagesUrls.get(position);
			return WebImageDetailFragment.newInstance(url);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Runs on every layout of the pager, so the page shown on opening also hands over its
			// WebView once the fragment has created it.
			mPager.setCurrentPageWebView(((WebImageDetailFragment) object).getWebView());
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate every page whenever the data set is
			// reported changed.
			return POSITION_NONE;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:

			String path;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// Saving needs mounted external storage; otherwise path stays null and a toast
				// reports it.
				path = Environment.getExternalStorageDirectory() + "/contactshub/save/";
			} else {
				path = null;
			}

			if (path == null) {
				Toast.makeText(getApplicationContext(), R.string.sdcard_not_enable,
					Toast.LENGTH_LONG).show();
			} else {
				File saveDir = new File(path);
				if (saveDir.exists() == false) {
					saveDir.mkdirs();
				}

				// Applies the same "_100.jpg" to ".jpg" rewrite the fragment downloads, so the
				// cache lookup finds the full-size file, e.g. "a_100.jpg" becomes "a.jpg".
				String url = imagesUrls.get(mPager.getCurrentItem()).replace(
					"_100.jpg", ".jpg");
				System.out.println(url);
				// Named by the current time in milliseconds followed by whatever
				// FileUtil.getExtensionName returns for the URL.
				File outputFile = new File(saveDir, System.currentTimeMillis()
					+ FileUtil.getExtensionName(url));
				File inputFile = new File(getFilePathFromUrl(url));

				if (inputFile != null && inputFile.exists()) {
					try {
						FileUtil.copy(inputFile, outputFile);
						Toast.makeText(getApplicationContext(),
							"已保存到：" + outputFile.getAbsolutePath(),
							Toast.LENGTH_SHORT).show();
						// Registers the copy with the media scanner so gallery apps list it.
						MediaScannerConnection.scanFile(getApplicationContext(),
								new String[] {outputFile.getAbsolutePath()}, null, null);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.save_img_error,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.save_img_error,
						Toast.LENGTH_LONG).show();
				}
			}
			break;

		default:

			break;
		}
	}

	/**
	 * Returns "" for an empty URL, so the resulting File does not exist and saving shows the error
	 * toast.
	 */
	public String getFilePathFromUrl(String url) {
		return TextUtils.isEmpty(url) ? "" : mImageLoader.getCacheImagePath(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
