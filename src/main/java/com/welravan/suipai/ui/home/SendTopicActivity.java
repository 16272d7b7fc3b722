/*
 * Lets the user write a topic post with text, one tag and at least one picture, then uploads it as
 * a POST with the pictures attached as files. Tags come from a GET request started in onCreate,
 * and its callback builds a two-level popup menu whose clicks set mTagModel. Pictures arrive from
 * the gallery or camera in onActivityResult, are shrunk and rotated by compressPic, and are
 * inserted just before a trailing placeholder in mImgPathList. The tag callback uses mInflater,
 * mQuickAction and mTagList, and onBindListener uses mImgPathList, so onInit and onFindViews must
 * run before either.
 */
package com.welravan.suipai.ui.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.TopicShareImgGvAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.TagModel;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.DeviceInfoUtil;
import com.welravan.suipai.util.ImageUtil;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.util.SDcardUtil;
import com.welravan.suipai.util.UiHelper;
import com.welravan.suipai.widget.CommonDialog;
import com.welravan.suipai.widget.FullGridView;
import com.welravan.suipai.widget.QuickAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTopicActivity extends SuperActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Button mBackBtn;
	private Button mShareBtn;
	private TextView mTvTitle;
	private TextView mTagTv;
	private TextView mTagSelectTv;
	private FullGridView mImgGv;

	private TopicShareImgGvAdapter mImgGvAdapter;
	/**
	 * Picture paths shown by the grid; the last entry is always the "add_tag" placeholder, so real
	 * pictures sit at indexes 0 to size() - 2.
	 */
	private ArrayList<String> mImgPathList;

	private LayoutInflater mInflater;
	private QuickAction mQuickAction;
	private Drawable mArrowDrawable;
	/**
	 * Top-level tags from the server, each with its sub-tags attached through setSubList.
	 */
	private ArrayList<TagModel> mTagList;

	private ProgressDialog mProgDialog;
	private CommonDialog mPhotoDialog;
	private EditText mContentEt;

	private static final int TAKE_PHOTO_ACTION = 101;
	private static final int CHOOSE_PHOTO_ACTION = 100;
	/**
	 * The tag chosen in the popup; stays null until a leaf tag is clicked, and the send button
	 * refuses to post while it is null.
	 */
	private TagModel mTagModel;
	/**
	 * File the camera was told to write into; read back when the TAKE_PHOTO_ACTION result arrives.
	 */
	private File mCaptureFile;
	/**
	 * Fixed camera folder under the storage root reported by SDcardUtil; new capture files are
	 * created here.
	 */
	private static final File PHOTO_DIR = new File(SDcardUtil.getRoot()
			.getPath() + "/DCIM/Camera");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_topic);

		// 创建文件夹
		if (!PHOTO_DIR.exists() || PHOTO_DIR.isFile()) {
			PHOTO_DIR.mkdirs();
		}
		getTag();

		mProgDialog = new ProgressDialog(this);
		mProgDialog.setMessage(getString(R.string.send_loading));
	}

	@Override
	public void onInit() {
		super.onInit();
		mTagList = new ArrayList<TagModel>();
		mInflater = LayoutInflater.from(this);
		mArrowDrawable = getResources().getDrawable(R.drawable.arrow_down_gray);
		mImgPathList = new ArrayList<String>();

		// 末尾的添加按钮占位
		mImgPathList.add("add_tag");
	}

	@Override
	public void onFindViews() {
		super.onFindViews();

		mBackBtn = (Button) findViewById(R.id.btn_left);
		mShareBtn = (Button) findViewById(R.id.btn_right);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTagTv = (TextView) findViewById(R.id.tag_tv);
		mTagSelectTv = (TextView) findViewById(R.id.tag_selected_tv);
		mContentEt = (EditText) findViewById(R.id.context_ev);
		mImgGv = (FullGridView) findViewById(R.id.img_gv);

		mQuickAction = new QuickAction(mTagTv);
		mPhotoDialog = new CommonDialog(this, R.layout.dialog_choose_photo);
		View galleryChooseTv = mPhotoDialog
				.findViewById(R.id.gallery_choose_tv);
		View cameraChooseTv = mPhotoDialog.findViewById(R.id.camera_take_tv);
		View cancelBtn = mPhotoDialog.findViewById(R.id.cancel_btn);

		galleryChooseTv.setOnClickListener(this);
		cameraChooseTv.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onInitViewData() {
		super.onInitViewData();
		mTvTitle.setText(R.string.send_title);
		mBackBtn.setText(R.string.cancel_request);
		mBackBtn.setBackgroundResource(R.drawable.btn_deep_grey_item_all_corner);
		mShareBtn.setText(R.string.send_request);
		mShareBtn
				.setBackgroundResource(R.drawable.btn_deep_blue_item_all_corner);

	}

	@Override
	public void onBindListener() {
		super.onBindListener();
		mBackBtn.setOnClickListener(mBackClickListener);
		mShareBtn.setOnClickListener(this);
		mTagTv.setOnClickListener(this);
		mImgGvAdapter = new TopicShareImgGvAdapter(this, mImgPathList);
		mImgGv.setAdapter(mImgGvAdapter);
		mImgGv.setOnItemClickListener(this);
	}

	/**
	 * Asks the server for the tag tree and builds the popup menus from it; nothing is selectable
	 * until this response arrives.
	 */
	private void getTag() {
		ApiHttpRequest.requestApiByGet("ApiTopic.getTag",
				new ApiRequestHandler() {

					@Override
					public void handlerSuccess(JSONObject result) {
						try {
							JSONArray list = result.getJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject obj = list.getJSONObject(i);
								// Each top-level tag gets one row in mQuickAction, plus its own
								// sub-menu anchored to the same tag view.
								final TagModel tag = new TagModel(obj
										.getInt("Id"), obj.getString("Name"),
										obj.getInt("Type"));

								View item = mInflater.inflate(
										R.layout.popup_item, null);
								final TextView itemTv = (TextView) item
										.findViewById(R.id.item);
								itemTv.setText(tag.getName());
								mQuickAction.addItem(item);

								final ArrayList<TagModel> subList = new ArrayList<TagModel>();
								JSONArray sub = obj.getJSONArray("Sub");
								final QuickAction mSubQuickAction = new QuickAction(
										mTagTv);
								for (int j = 0; j < sub.length(); j++) {
									// The down arrow is set only once, on the first sub-tag, and
									// only for tags that have sub-tags, marking rows that open a
									// second menu.
									if (j == 0) {
										itemTv.setCompoundDrawablesWithIntrinsicBounds(
												null, null, mArrowDrawable,
												null);
									}
									JSONObject subObj = sub.getJSONObject(j);
									final TagModel subTag = new TagModel(subObj
											.getInt("Id"), subObj
											.getString("Name"), subObj
											.getInt("Type"));
									subList.add(subTag);
									View item2 = mInflater.inflate(
											R.layout.popup_item, null);
									TextView itemTv2 = (TextView) item2
											.findViewById(R.id.item);
									itemTv2.setText(subTag.getName());
									mSubQuickAction.addItem(item2);

									// Choosing a sub-tag closes both menus and makes it the post's
									// tag.
									item2.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											mTagSelectTv.setText(subTag
													.getName());
											mQuickAction.dismiss();
											mSubQuickAction.dismiss();
											mTagModel = subTag;
										}

									});
								}

								item.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// A tag with no sub-tags is selected directly; a tag with
										// sub-tags only opens its sub-menu, so only leaf tags can
										// be selected.
										if (subList.size() == 0) {
											mTagSelectTv.setText(tag.getName());
											mTagModel = tag;
										} else {
											mSubQuickAction.show();
										}
										mQuickAction.dismiss();
									}

								});

								tag.setSubList(subList);
								mTagList.add(tag);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});

	}

	/**
	 * Callers must have checked that mTagModel is set and that at least one picture precedes the
	 * placeholder; the tag's name doubles as the post title.
	 */
	private void sendTopic(String content) {
		RequestParams params = new RequestParams();
		params.put("tagid", mTagModel.getId());
		params.put("uid", mUserModel.getUserId());
		params.put("sign", mUserModel.getSign());
		params.put("title", mTagModel.getName());
		params.put("content", content);
		try {
			// Stops at size() - 1 so the "add_tag" placeholder is never uploaded. If a file is
			// missing, the topic is not posted and the user is told.
			for (int i = 0; i < mImgPathList.size() - 1; i++) {
				params.addFileBySingleKey("pic[]",
						new File(mImgPathList.get(i)));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片不存在，请重新选择", Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is dismissed in onFinish rather than in handlerSuccess, so it closes on
		// failure too.
		mProgDialog.show();
		ApiHttpRequest.requestApiByPost("ApiTopic.add", params,
				new ApiRequestHandler(this) {

					@Override
					public void handlerSuccess(JSONObject result) {
						Toast.makeText(SendTopicActivity.this, "发布成功",
								Toast.LENGTH_SHORT).show();

						// 进入个人主页界面
						Bundle bundle = new Bundle();
						bundle.putInt("userId", SendTopicActivity.this.mUserModel.getUserId());
						// After a successful post, the user's own profile is opened, identified by
						// the userId extra.
						IntentUtil.redirect(SendTopicActivity.this,
								UserInfoActivity.class, true, bundle);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						SendTopicActivity.this.mProgDialog.dismiss();
					}

				});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tag_tv:
			mQuickAction.show();
			break;
		// Checks run in this order (content, then tag, then pictures), and each failure shows its
		// own message and posts nothing.
		case R.id.btn_right:
			String content = mContentEt.getText().toString();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, "贴子内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}

			if (mTagModel == null) {
				Toast.makeText(this, "请选择帖子标签", Toast.LENGTH_SHORT).show();
				return;
			}

			// 列表末尾总有一个添加按钮占位
			if (mImgPathList.size() <= 1) {
				Toast.makeText(getBaseContext(), "至少选择一张图片",
						Toast.LENGTH_SHORT).show();
				return;
			}

			sendTopic(content);
			break;
		case R.id.gallery_choose_tv:
			Intent album = new Intent(Intent.ACTION_GET_CONTENT);
			album.setType("image/*");
			startActivityForResult(album, CHOOSE_PHOTO_ACTION);
			// The dialog is closed after the picker is started; its result comes back through
			// onActivityResult with CHOOSE_PHOTO_ACTION.
			closePhotoDialog();
			break;
		case R.id.camera_take_tv:
			Date date = new Date(System.currentTimeMillis());
			// Names the photo "IMG_" plus the date and time to the second, then ".jpg", so two
			// captures in the same second get the same name.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"'IMG'_yyyyMMdd_HHmmss");
			String phtoFileName = dateFormat.format(date) + ".jpg";
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mCaptureFile = new File(PHOTO_DIR, phtoFileName);
			try {
				// The camera writes to this file. If creating it fails, the camera is not
				// started, as the photo would have nowhere to go.
				mCaptureFile.createNewFile();
				i.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(mCaptureFile));
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.sdcard_not_enable, Toast.LENGTH_SHORT).show();
				closePhotoDialog();
				break;
			}
			startActivityForResult(i, TAKE_PHOTO_ACTION);

			closePhotoDialog();
			break;
		case R.id.cancel_btn:
			closePhotoDialog();
			break;
		}
	}

	/**
	 * Dismisses only when the dialog has a window and is showing.
	 */
	private void closePhotoDialog() {
		if (mPhotoDialog != null && mPhotoDialog.getWindow() != null
				&& mPhotoDialog.isShowing()) {
			mPhotoDialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the last cell, the placeholder, reacts; tapping a picture does nothing.
		if (position == mImgPathList.size() - 1) {
			mPhotoDialog.show();
		}
	}

	/**
	 * The system may recreate this screen while the camera is in front, so the capture file and
	 * the pictures chosen so far are kept across it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("capture_file", mCaptureFile);
		outState.putStringArrayList("img_paths", mImgPathList);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved list already contains the placeholder, so it replaces the current list as a
		// whole instead of being appended.
		super.onRestoreInstanceState(savedInstanceState);
		mCaptureFile = (File) savedInstanceState.getSerializable("capture_file");
		mImgPathList.clear();
		mImgPathList.addAll(savedInstanceState.getStringArrayList("img_paths"));
		mImgGvAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker or camera leaves the list and mCaptureFile untouched.
		if (resultCode != RESULT_OK) {
			return;
		}

		try {
			String picUrl;
			if (requestCode == CHOOSE_PHOTO_ACTION) {
				Uri uri = data.getData();
				if (uri != null) {
					if (uri.toString().startsWith("file://")) {
						picUrl = uri.toString().replaceFirst("file://", "");
					} else {
						picUrl = DeviceInfoUtil.uriConvert2path(this, uri);
					}
					if (!TextUtils.isEmpty(picUrl)) {
						picUrl = compressPic(this, picUrl);
						// Inserting at size() - 1 keeps the placeholder last.
						mImgPathList.add(mImgPathList.size() - 1, picUrl);
						mImgGvAdapter.notifyDataSetChanged();
					}
				}
			} else if (requestCode == TAKE_PHOTO_ACTION
					&& resultCode == RESULT_OK) {
				if (mCaptureFile != null) {
					picUrl = mCaptureFile.getAbsolutePath();
					// The camera can report success without writing anything, so the file must
					// exist before it is used.
					if (!TextUtils.isEmpty(picUrl)
							&& new File(picUrl).exists()) {
						picUrl = compressPic(this, picUrl);
						mImgPathList.add(mImgPathList.size() - 1, picUrl);
						mImgGvAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片添加失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns "" for empty input and GIF paths unchanged; other images are decoded at reduced
	 * size, turned upright and written as JPEG to the image loader's cache path for picPath.
	 */
	public String compressPic(Context context, String picPath) {
		if (TextUtils.isEmpty(picPath)) {
			return "";
		}
		String path = picPath;
		if (!picPath.endsWith(".gif") && !picPath.endsWith(".GIF")) {
			int degree = ImageUtil.getExifOrientation(picPath);
			UiHelper.getDisplayMetrics(context);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the dimensions, which set inSampleSize for a 480 by 800
			// target before the real decode.
			options.inJustDecodeBounds = true;
			Bitmap tmpBitmap = BitmapFactory.decodeFile(picPath, options);
			options.inSampleSize = ImageUtil.calculateInSampleSize(options,
					480, 800);
			options.inJustDecodeBounds = false;
			options.inPurgeable = false;
			options.inInputShareable = true;
			tmpBitmap = BitmapFactory.decodeFile(picPath, options);
			if (degree != 0) {
				// 按 EXIF 方向旋转
				int w = tmpBitmap.getWidth();
				int h = tmpBitmap.getHeight();
				Matrix mtx = new Matrix();
				mtx.postRotate(degree);
				// Rotating by the EXIF angle bakes the orientation into the pixels, since the JPEG
				// written below carries no EXIF data.
				tmpBitmap = Bitmap
						.createBitmap(tmpBitmap, 0, 0, w, h, mtx, true);
			}

			FileOutputStream fos = null;
			String cachePath = mImageLoader.getCacheImagePath(picPath);
			// From here on, the caller gets the cache path; if the cache file can't be
			// opened, it gets the original picture instead.
			path = cachePath;
			File file = new File(cachePath);
			try {
				file.createNewFile();
				fos = new FileOutputStream(file);
			} catch (IOException e1) {
				e1.printStackTrace();
				return picPath;
			}

			// Quality 90 on a 0 to 100 scale; the bitmap is recycled only after the stream closes
			// without error.
			tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			if (fos != null) {
				try {
					fos.close();
					tmpBitmap.recycle();
				} catch (IOException e) {
				}
			}
		}
		return path;
	}
}
