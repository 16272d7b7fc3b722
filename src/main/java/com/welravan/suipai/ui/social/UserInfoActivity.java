/*
 * Shows one user's profile as the header of a pull-to-refresh list of that user's topics, and
 * offers actions on it. onCreate starts the profile fetch; its success handler builds a
 * UserInfoModel, fills the header and photo grid through setUserInfo and addPhotoList, rebuilds
 * the popup menu, and then requests a topic page, with further pages loaded whenever the last row
 * becomes visible. Menu items and header buttons each post one request (follow, report, block,
 * mark name, delete friend, signature, sex, age); replies that change the profile update mUserInfo
 * and redraw the header. A picked or captured picture goes through onActivityResult, where it is
 * cropped into a shared file and the crop's return code chooses between an avatar upload and an
 * album upload; both shrink the image with compressPic first. mTopicRequest numbers topic requests
 * so that only the newest reply changes the list.
 */
package com.welravan.suipai.ui.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welravan.suipai.IApplication;
import com.welravan.suipai.R;
import com.welravan.suipai.SuperActivity;
import com.welravan.suipai.adapter.CategoryAdapter;
import com.welravan.suipai.adapter.UserPhotoGvAdapter;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.framework.imageloader.ImageLoader;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.model.CommentModel;
import com.welravan.suipai.model.TopicModel;
import com.welravan.suipai.model.UserChatModel;
import com.welravan.suipai.model.UserInfoModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.model.UserPhotoModel;
import com.welravan.suipai.ui.common.ShowOriginalImageActivity;
import com.welravan.suipai.ui.setting.UserInfoEditActivity;
import com.welravan.suipai.util.Debug;
import com.welravan.suipai.util.ImageUtil;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.util.SDcardUtil;
import com.welravan.suipai.util.UiHelper;
import com.welravan.suipai.widget.CommonDialog;
import com.welravan.suipai.widget.FullGridView;
import com.welravan.suipai.widget.QuickAction;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

/**
 * Implements OnClickListener itself to serve the more button, the avatar and the three views of
 * the avatar-source dialog; every other clickable view gets an anonymous listener of its own.
 */
public class UserInfoActivity extends SuperActivity implements
        OnClickListener {

    private Button mBackBtn;
    private TextView mTvTitle;
    private Button mMoreBtn;
    private LayoutInflater mInflater;
    /**
     * Id of the profile being shown, read from the "userId" extra in onInit; comparing it with
     * mUserModel's id decides own-profile behaviour in onInit, initPopupWindow and onResume.
     */
    private int mUserId;
    private PullToRefreshListView mPullLv;
    /**
     * Offset of the next topic page; it grows by the number of topics each page returns and is
     * reset to 0 on pull-to-refresh.
     */
    private int mOffset = 0;
    /**
     * Page size sent with every topic request.
     */
    private int mLimit = 10;
    /**
     * Number of the latest topic page request; replies to earlier ones are dropped.
     */
    private int mTopicRequest = 0;
    private CategoryAdapter mCategoryAdapter;
    /**
     * Backing list of CategoryAdapter. It is cleared on refresh and appended to by each page, and
     * it can hold a single placeholder topic with id -1 when there is nothing to show.
     */
    private ArrayList<TopicModel> mTopicList;
    private LinearLayout mLvEv;
    /**
     * Profile header inflated from adapter_user_info and added to the list as a header view, so
     * the profile scrolls together with the topics below it.
     */
    private View mAdapterUserInfo;
    private ImageView mIvAvatar;
    private TextView mTvUserName;
    private TextView mTvUserId;
    private TextView mTvSex;
    private TextView mTvAge;
    private TextView mTvMarkName;
    private TextView mTvDomain;
    private TextView mTvAddresd;
    private TextView mTvJobs;
    private TextView mTvScholl;
    private TextView mTvInterset;
    private TextView mTvOther;
    private FullGridView mImgGv;
    private UserPhotoGvAdapter mImgGvAdapter;
    /**
     * Backing list of the photo grid, also passed to the UserInfoModel constructor in getUserInfo.
     * It can end with an entry whose url is "add_tag"; tapping that entry opens the upload dialog
     * instead of the image viewer.
     */
    private ArrayList<UserPhotoModel> mImgPathList;

    /**
     * Request codes for the pickers: 100 and 101 start an avatar change from gallery or camera,
     * and 102 and 103 start an album photo upload. onActivityResult adds 1002 and 1003 as the
     * return codes of the crop step.
     */
    private static final int CHOOSE_PHOTO_ACTION = 100;
    private static final int TAKE_PHOTO_ACTION = 101;
    private static final int CHOOSE_USERPHOTO_ACTION = 102;
    private static final int TAKE_USERPHOTO_ACTION = 103;
    /**
     * Folder that receives camera shots before cropping; the path is computed once from
     * SDcardUtil's root when the class is loaded.
     */
    private static final File PHOTO_DIR = new File(SDcardUtil.getRoot()
            .getPath() + "/DCIM/Camera");
    /**
     * Output file handed to the camera. The avatar and album capture paths share it, so only the
     * most recent capture is remembered.
     */
    private File mCaptureFile;

    private CommonDialog mPhotoDialog;
    private CommonDialog mUserPhotoDialog;
    private Button mBtnSayHi;
    private Button mBtnSendMsg;

    private TextView mTvImg;
    private LinearLayout mLlAction;
    private QuickAction mQuickAction;
    /**
     * Chat id from the profile reply; a value above 0 is passed on to UserChatActivity, and
     * anything else is replaced by -1.
     */
    private int mChatId = 0;

    /**
     * Both avatar and album crops go through AVATAR_TMP into AVATAR_CROP, so each crop overwrites
     * the previous one; the upload reads AVATAR_CROP as soon as the crop returns.
     */
    String AVATAR_TMP = SDcardUtil.getRoot().getPath() + "/wzz/tmp/tmp.jpg";
    String AVATAR_CROP = SDcardUtil.getRoot().getPath() + "/wzz/tmp/crop.jpg";
    private UserInfoModel mUserInfo;
    /**
     * Stays false until the first onResume, so that resume does not repeat the fetch onCreate has
     * already started.
     */
    private boolean mResume = false;

    /**
     * Starts the profile fetch as soon as the layout is set. The reply handler writes into views
     * and lists that onInit and onFindViews create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        getUserInfo();
    }

    /**---------------界面------------------*/
    @Override
    public void onFindViews() {
        // Uses mInflater, mImgGvAdapter and mImgPathList, which onInit creates, so onInit must
        // have run before this hook.
        super.onFindViews();
        mBackBtn = (Button) findViewById(R.id.btn_left);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mMoreBtn = (Button) findViewById(R.id.btn_right);
		// Kept hidden until initPopupWindow has built mQuickAction, because the more button's
		// click handler calls mQuickAction.show().
		mMoreBtn.setVisibility(View.GONE);
        // The header is inflated without a parent because the list's addHeaderView attaches it
        // further down.
        mAdapterUserInfo = mInflater.inflate(R.layout.adapter_user_info, null);
        mIvAvatar = (ImageView) mAdapterUserInfo.findViewById(R.id.avatar_iv);
        mTvImg = (TextView) mAdapterUserInfo.findViewById(R.id.tv_img);
        mTvUserName = (TextView) mAdapterUserInfo
                .findViewById(R.id.username_tv);
        mTvUserId = (TextView) mAdapterUserInfo.findViewById(R.id.userid_tv);
        mTvSex = (TextView) mAdapterUserInfo.findViewById(R.id.sex_tv);
        mTvAge = (TextView) mAdapterUserInfo.findViewById(R.id.age_tv);
        mTvMarkName = (TextView) mAdapterUserInfo.findViewById(R.id.mark_tv);
        mTvAddresd = (TextView) mAdapterUserInfo.findViewById(R.id.tv_address);
        mTvDomain = (TextView) mAdapterUserInfo.findViewById(R.id.tv_domain);
        mTvJobs = (TextView) mAdapterUserInfo.findViewById(R.id.tv_jobs);
        mTvScholl = (TextView) mAdapterUserInfo.findViewById(R.id.tv_scholl);
        mTvInterset = (TextView) mAdapterUserInfo.findViewById(R.id.tv_intrest);
        mTvOther = (TextView) mAdapterUserInfo.findViewById(R.id.tv_other);
        mImgGv = (FullGridView) mAdapterUserInfo.findViewById(R.id.img_gv);

        mLlAction = (LinearLayout) mAdapterUserInfo.findViewById(R.id.ll_action);
        mBtnSayHi = (Button) mAdapterUserInfo.findViewById(R.id.btn_follow);
        mBtnSendMsg = (Button) mAdapterUserInfo.findViewById(R.id.btn_sendmsg);

        // setUserInfo makes the row holding these buttons visible only after initPopupWindow has
        // created mQuickAction, so the dismiss calls here have a menu to act on.
        mBtnSayHi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                addFriendRequest();
            }
        });
        mBtnSendMsg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                // Same chat hand-off as the popup's send-message item: a known chat id above 0 is
                // reused, otherwise -1 is passed. It reads mUserInfo, so a profile must already be
                // loaded.
                int cid = -1;
                if (mChatId > 0) {
                    cid = mChatId;
                }
                UserChatModel user = new UserChatModel(mUserId, mUserInfo.getUserName(), mUserInfo.getAvatar(), false, cid, "", "");
                Bundle bundle = new Bundle();
                bundle.putSerializable("userChat", user);
                IntentUtil.redirect(UserInfoActivity.this, UserChatActivity.class, false, bundle);
            }
        });
        // The adapter was told in onInit whether this is the viewer's own profile; the grid shows
        // four photos per row.
        mImgGv.setAdapter(mImgGvAdapter);
        mImgGv.setNumColumns(4);
        mImgGv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only addPhotoList adds the tile, appending it, and uploadPhoto inserts at the
                // front, so the tile stays last. The clicked position therefore also indexes the
                // filtered url list. Example: photos A and B plus the tile; tapping B sends urls
                // [A, B] with position 1.
                UserPhotoModel data = mImgPathList.get(position);
                if (!data.getUrl().equals("add_tag")) {
                    ArrayList<String> imgs = new ArrayList<String>();
                    int len = mImgPathList.size();
                    for (int i = 0; i < len; i++) {
                        String u = mImgPathList.get(i).getUrl();
                        if (!u.equals("add_tag")) {
                            imgs.add(u);
                        }
                    }
                    Intent intent = new Intent(UserInfoActivity.this, ShowOriginalImageActivity.class);
                    intent.putStringArrayListExtra("urls", imgs);
                    intent.putExtra("position", position);
                    startActivity(intent);

                } else {
                    showChooseUserPhotoDialog();
                }
            }
        });

        // The pull-to-refresh list and its empty view come from the activity layout, not from the
        // header.
        mPullLv = (PullToRefreshListView) findViewById(R.id.lv_pull);
        mLvEv = (LinearLayout) findViewById(R.id.ll_empty_view);
        mPullLv.setEmptyView(mLvEv);
        // On older ListView versions, header views must be added before setAdapter. setAdapter
        // runs later, in onBindListener, so this hook must come first.
        mPullLv.getRefreshableView().addHeaderView(mAdapterUserInfo);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Created here because onFindViews inflates the header with it.
        mInflater = LayoutInflater.from(this);
        // getExtras() must be non-null, and a missing "userId" key reads as 0 through
        // Bundle.getInt.
        mUserId = getIntent().getExtras().getInt("userId");
        mTopicList = new ArrayList<TopicModel>();
        mCategoryAdapter = new CategoryAdapter(this, mTopicList, true);
        mImgPathList = new ArrayList<>();
        // The last argument tells the grid adapter whether the viewer owns this profile.
        mImgGvAdapter = new UserPhotoGvAdapter(this, UserInfoActivity.this, mImgPathList, mUserId == mUserModel.getUserId());
    }

    @Override
    public void onInitViewData() {
        super.onInitViewData();
        mTvTitle.setText(R.string.user_detail);
        mMoreBtn.setText("更多");
        mMoreBtn.setTextColor(getResources().getColor(R.color.white));
		mMoreBtn.setBackgroundResource(R.drawable.btn_deep_blue_item_all_corner);
    }

    // build the popup menu shown by the "more" button
    private void initPopupWindow() {
        // The button becomes visible only once a menu exists; see onFindViews.
        mMoreBtn.setVisibility(View.VISIBLE);
        // Runs again on every setUserInfo call, so each load or edit builds a fresh menu that
        // reflects the current IsFriend value. The old QuickAction is replaced, not emptied.
        mQuickAction = new QuickAction(mMoreBtn);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Own profile: avatar upload, signature, sex, age and the full edit screen. The edit
        // screen receives mUserInfo, and onResume reloads the profile when the viewer returns.
        if (mUserId == mUserModel.getUserId()) {
            // if userId == myId
            View item = inflater.inflate(R.layout.popup_item, null);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    showChoosePhotoDialog();
                }
            });
            mQuickAction.addItem(item, "上传头像");

            View item1 = inflater.inflate(R.layout.popup_item, null);
            mQuickAction.addItem(item1, "更改签名");
            item1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    changeDesc();
                }
            });
            View item2 = inflater.inflate(R.layout.popup_item, null);
            mQuickAction.addItem(item2, "更改性别");
            item2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    changeSex();
                }
            });

            View item3 = inflater.inflate(R.layout.popup_item, null);
            mQuickAction.addItem(item3, "更改年龄");
            item3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    changeAge();
                }
            });


            View item5 = inflater.inflate(R.layout.popup_item, null);
            mQuickAction.addItem(item5, "资料修改");
            item5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("userinfo", mUserInfo);
                    IntentUtil.redirect(UserInfoActivity.this, UserInfoEditActivity.class, false, bundle);
                }
            });

        } else {

            // IsFriend 0 offers follow. IsFriend 1 offers mark name and unfriend. Send message, report
            // and block are always offered on other users' profiles.
            if (mUserInfo.getIsFriend() == 0) {
                View item = inflater.inflate(R.layout.popup_item, null);
                item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mQuickAction.dismiss();
                        addFriendRequest();
                    }
                });
                mQuickAction.addItem(item, "关注");
            }
            View item1 = inflater.inflate(R.layout.popup_item, null);
            mQuickAction.addItem(item1, "发消息");
            item1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    int cid = -1;
                    if (mChatId > 0) {
                        cid = mChatId;
                    }
                    UserChatModel user = new UserChatModel(mUserId, mUserInfo.getUserName(), mUserInfo.getAvatar(), false, cid, "", "");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("userChat", user);
                    IntentUtil.redirect(UserInfoActivity.this, UserChatActivity.class, false, bundle);
                }
            });

            // IsFriend values other than 0 and 1 get only send message, report and block.
            if (mUserInfo.getIsFriend() == 1) {
                View item2 = inflater.inflate(R.layout.popup_item, null);
                item2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mQuickAction.dismiss();
                        updateFriendMarkName();
                    }
                });
                mQuickAction.addItem(item2, "备注名");
            }
            View item3 = inflater.inflate(R.layout.popup_item, null);
            mQuickAction.addItem(item3, "举报该用户");
            item3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    reportUser();
                }
            });
            View item4 = inflater.inflate(R.layout.popup_item, null);
            mQuickAction.addItem(item4, "拉黑");
            item4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mQuickAction.dismiss();
                    blockUser();
                }
            });
            if (mUserInfo.getIsFriend() == 1) {
                View item5 = inflater.inflate(R.layout.popup_item, null);
                mQuickAction.addItem(item5, "删除好友");
                item5.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mQuickAction.dismiss();
                        delFriend();
                    }
                });
            }
        }
    }

    /**
     * Asks for confirmation first and posts ApiUser.delFriend only after confirm is tapped. On a
     * reply with a readable message it toasts that message and finishes the activity; if the
     * message cannot be read, a local failure toast is shown.
     */
    protected void delFriend() {
        final CommonDialog dialog = new CommonDialog(UserInfoActivity.this, R.layout.dialog_confirm);
        TextView mTvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        mTvTitle.setText("删除好友");
        TextView mTvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        mTvMessage.setText("确定删除好友" + mUserInfo.getUserName() + "？");
        TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);
        mTvComfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent, so the result shows only as a
                // toast.
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
                RequestParams params = new RequestParams();
                params.put("uid", mUserModel.getUserId());
                params.put("sign", mUserModel.getSign());
                params.put("userid", mUserInfo.getUid());

                ApiHttpRequest.requestApiByPost("ApiUser.delFriend", params,
                        new ApiRequestHandler(UserInfoActivity.this) {

                            @Override
                            public void handlerSuccess(JSONObject result) {
                                try {
                                    Toast.makeText(UserInfoActivity.this, result.getString("errormsg"), Toast.LENGTH_SHORT).show();
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(UserInfoActivity.this, "删除好友失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        dialog.show();
    }

    /**
     * Avatar-source dialog. Its three views have this activity as their listener and are told
     * apart by id in onClick, unlike showChooseUserPhotoDialog, which attaches its own listeners.
     */
    protected void showChoosePhotoDialog() {
        mPhotoDialog = new CommonDialog(this, R.layout.dialog_choose_photo);
        View galleryChooseTv = mPhotoDialog.findViewById(R.id.gallery_choose_tv);
        View cameraChooseTv = mPhotoDialog.findViewById(R.id.camera_take_tv);
        View cancelBtn = mPhotoDialog.findViewById(R.id.cancel_btn);

        galleryChooseTv.setOnClickListener(this);
        cameraChooseTv.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        mPhotoDialog.show();
    }

    /**
     * Source dialog for an album photo, opened from the grid's add tile. Results come back as
     * CHOOSE_USERPHOTO_ACTION or TAKE_USERPHOTO_ACTION, and onActivityResult sends them through
     * cropping to uploadPhoto.
     */
    protected void showChooseUserPhotoDialog() {
        mUserPhotoDialog = new CommonDialog(this,
                R.layout.dialog_choose_photo);
        View galleryChooseTv = mUserPhotoDialog
                .findViewById(R.id.gallery_choose_tv);
        View cameraChooseTv = mUserPhotoDialog
                .findViewById(R.id.camera_take_tv);
        View cancelBtn = mUserPhotoDialog.findViewById(R.id.cancel_btn);

        // The dialog is closed right after the picker is launched; the picked image arrives later
        // in onActivityResult.
        galleryChooseTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent album = new Intent(Intent.ACTION_GET_CONTENT);
                album.setType("image/*");
                startActivityForResult(album, CHOOSE_USERPHOTO_ACTION);
                closeUserPhotoDialog();
            }
        });

        cameraChooseTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera output goes to a new file in PHOTO_DIR, named IMG_ followed by the
                // date and time digits and .jpg.
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "'IMG'_yyyyMMdd_HHmmss");
                String phtoFileName = dateFormat.format(date) + ".jpg";
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mCaptureFile = new File(PHOTO_DIR, phtoFileName);
                try {
                    // If the file cannot be created, the camera still starts, but without
                    // EXTRA_OUTPUT, and mCaptureFile keeps the intended path.
                    mCaptureFile.createNewFile();
                    i.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(mCaptureFile));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startActivityForResult(i, TAKE_USERPHOTO_ACTION);
                closeUserPhotoDialog();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeUserPhotoDialog();
            }
        });
        mUserPhotoDialog.show();
    }

    /*****更改头像*******/
    private void uploadAvatar(String picUrl) {

        // compressPic returns the resized cache copy. It returns the path unchanged for gifs or
        // when the copy cannot be written, and an empty string for an empty path.
        String s = compressPic(UserInfoActivity.this, picUrl);

        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        // If the file is missing, the "pic" part is left out and the request is sent anyway.
        try {
            params.put("pic", new File(s));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // The dialog is dismissed from handlerSuccess, onFinish and onFailure. Each checks that it
        // still has a window and is showing, so only the first of these actually dismisses it.
        final ProgressDialog mProgDialog = new ProgressDialog(this);
        mProgDialog.setMessage(getString(R.string.upload_loading));
        mProgDialog.show();

        ApiHttpRequest.requestApiByPost("ApiAccount.uploadAvatar",
                params, new ApiRequestHandler(UserInfoActivity.this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        if (mProgDialog != null
                                && mProgDialog.getWindow() != null
                                && mProgDialog.isShowing()) {
                            mProgDialog.dismiss();
                        }
                        try {
                            String avatar = result.getString("avatar");
                            mBigImageLoader.display(mIvAvatar, avatar);
                            // The new avatar goes to three places: the header image, mUserInfo,
                            // and the application-wide UserModel, which is written back through
                            // setUserModel.
                            mUserInfo.setAvatar(avatar);
                            IApplication app = (IApplication) getApplication();
                            UserModel m = app.getUserModel();
                            m.setAvatar(avatar);
                            app.setUserModel(m);
                            Toast.makeText(UserInfoActivity.this,
                                    result.getString("errormsg"),
                                    Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Toast.makeText(UserInfoActivity.this, "头像上传失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (mProgDialog != null
                                && mProgDialog.getWindow() != null
                                && mProgDialog.isShowing()) {
                            mProgDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        if (mProgDialog != null
                                && mProgDialog.getWindow() != null
                                && mProgDialog.isShowing()) {
                            mProgDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Prepares a picture for upload. Empty paths give an empty string, and gifs are passed through
     * untouched. Any other image is decoded at a sample size fitted to the screen, turned upright
     * by its EXIF angle, and written as JPEG at quality 100 to the image loader's cache path,
     * which is then returned.
     */
    public String compressPic(Context context, String picPath) {
        String tmp = "";
        // 如果是gif图片则不压缩
        if (TextUtils.isEmpty(picPath)) {
            tmp = "";
        } else if (picPath.endsWith(".gif") || picPath.endsWith(".GIF")) {
            tmp = picPath;
        } else {
            // Rotation in degrees read from the file's EXIF data; 0 means no rotation is applied
            // below.
            int degree = ImageUtil.getExifOrientation(picPath);
            DisplayMetrics displayMetrics = UiHelper.getDisplayMetrics(context);
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first decode only fills in width and height, so calculateInSampleSize can choose
            // a reduction without loading pixels. The second decode then loads the reduced bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picPath, options);
            options.inSampleSize = ImageLoader.calculateInSampleSize(options,
                    displayMetrics.widthPixels, displayMetrics.heightPixels);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap pic = BitmapFactory.decodeFile(picPath, options);

            // Example: a photo tagged with a 90-degree orientation is rotated 90 degrees, so a
            // 400x300 decode is saved as 300x400.
            if (degree != 0) {// 按EXIF方向旋转图片
                int w = pic.getWidth();
                int h = pic.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                pic = Bitmap.createBitmap(pic, 0, 0, w, h, matrix, true);
            }

            FileOutputStream outStream = null;

            // The output path comes from the image loader's cache for this source path.
            tmp = mImageLoader.getCacheImagePath(picPath);

            File f = new File(tmp);
            try {
                f.createNewFile();
                outStream = new FileOutputStream(f);
            } catch (IOException e1) {
                e1.printStackTrace();
                // Without a cache file the original picture is uploaded instead.
                return picPath;
            }
            // Quality 100 keeps full JPEG quality; the size reduction comes only from the sample
            // size above.
            pic.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            // The bitmap is recycled only if the stream closes without error.
            if (outStream != null) {
                try {
                    outStream.close();
                    pic.recycle();
                } catch (IOException e) {
                }
            }
        }
        return tmp;
    }

    /***
     * 上传相册
     *
     * @param picUrl
     */
    private void uploadPhoto(String picUrl) {

        // Same preparation and progress-dialog handling as uploadAvatar, but it posts to
        // ApiAccount.uploadPhoto and adds the result to the photo grid instead of the header.
        String s = compressPic(UserInfoActivity.this, picUrl);

        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        try {
            params.put("pic", new File(s));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        final ProgressDialog mProgDialog = new ProgressDialog(this);
        mProgDialog.setMessage(getString(R.string.upload_loading));
        mProgDialog.show();

        ApiHttpRequest.requestApiByPost("ApiAccount.uploadPhoto",
                params, new ApiRequestHandler(UserInfoActivity.this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        if (mProgDialog != null
                                && mProgDialog.getWindow() != null
                                && mProgDialog.isShowing()) {
                            mProgDialog.dismiss();
                        }
                        try {
                            // The new photo's url is read from the reply's "avatar" key, together
                            // with its "id".
                            String url = result.getString("avatar");
                            int id = result.getInt("id");
                            UserPhotoModel data = new UserPhotoModel(id, url);
                            // New photos go first. At 17 entries the last one is dropped, leaving
                            // 16. Example: 15 photos plus the tile make 16, and an upload makes 17
                            // and removes the tile. With 14 photos plus the tile, an upload gives
                            // 16 and the tile stays.
                            mImgPathList.add(0, data);
                            if (mImgPathList.size() >= 17) {
                                mImgPathList.remove(mImgPathList.size() - 1);
                            }
                            mImgGvAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (mProgDialog != null
                                && mProgDialog.getWindow() != null
                                && mProgDialog.isShowing()) {
                            mProgDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        if (mProgDialog != null
                                && mProgDialog.getWindow() != null
                                && mProgDialog.isShowing()) {
                            mProgDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Edits the profile signature in the mark-name dialog layout. Two different values are
     * involved: the request's "sign" field is the session value from mUserModel, while the text
     * typed here is sent as "desc" and stored locally through mUserInfo.setSign.
     */
    protected void changeDesc() {
        final CommonDialog dialog = new CommonDialog(UserInfoActivity.this, R.layout.dialog_update_friend_mark_name);
        TextView mTvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        mTvTitle.setText("更改签名");
        final EditText mEtDesc = (EditText) dialog.findViewById(R.id.et_desc);
        mEtDesc.setHint("请输入签名");
        // Prefilled with the profile's current signature from mUserInfo, not with the session
        // value from mUserModel.
        mEtDesc.setText(mUserInfo.getSign());
        TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);
        mTvComfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open with a toast, and nothing is sent.
                if (mEtDesc.getText().length() == 0) {
                    Toast.makeText(UserInfoActivity.this, "签名不能为空",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (dialog != null && dialog.getWindow() != null
                            && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    RequestParams params = new RequestParams();
                    params.put("uid", mUserModel.getUserId());
                    params.put("sign", mUserModel.getSign());
                    params.put("desc", mEtDesc.getText().toString());
                    ApiHttpRequest.requestApiByPost(
                            "ApiAccount.changDesc", params,
                            new ApiRequestHandler(UserInfoActivity.this) {
                                @Override
                                public void handlerSuccess(JSONObject result) {
                                    try {
                                        Toast.makeText(UserInfoActivity.this,
                                                result.getString("errormsg"),
                                                Toast.LENGTH_SHORT).show();
                                        // The local copy changes only after a reply with a
                                        // readable message. It is then redrawn through
                                        // setUserInfo, which also rebuilds the menu.
                                        mUserInfo.setSign(mEtDesc.getText()
                                                .toString());
                                        setUserInfo(mUserInfo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                }
            }
        });

        dialog.show();
    }

    /**
     * Checking the boy radio button sends 1, and any other state sends 2. On success, mUserInfo
     * and the header show the matching label; the other profile fields are unchanged.
     */
    protected void changeSex() {
        final CommonDialog dialog = new CommonDialog(UserInfoActivity.this, R.layout.dialog_sex);
        final RadioButton mRbBoy = (RadioButton) dialog.findViewById(R.id.rb_boy);
        TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);
        mTvComfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
                RequestParams params = new RequestParams();
                params.put("uid", mUserModel.getUserId());
                params.put("sign", mUserModel.getSign());
                params.put("sex", mRbBoy.isChecked() ? 1 : 2);
                ApiHttpRequest.requestApiByPost(
                        "ApiAccount.changeSex", params,
                        new ApiRequestHandler(UserInfoActivity.this) {
                            @Override
                            public void handlerSuccess(JSONObject result) {
                                try {
                                    Toast.makeText(
                                            UserInfoActivity.this,
                                            result.getString("errormsg"),
                                            Toast.LENGTH_SHORT).show();
                                    // Reads the radio button again when the reply arrives; the
                                    // dialog is already dismissed by then, so the value is the one
                                    // chosen at confirm.
                                    mUserInfo
                                            .setSex(mRbBoy.isChecked() ? "男"
                                                    : "女");
                                    setUserInfo(mUserInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }

                            }
                        });

            }
        });

        dialog.show();

    }

    /**
     * Reuses the mark-name dialog layout with a numeric keyboard, prefilled with the current age.
     */
    protected void changeAge() {
        final CommonDialog dialog = new CommonDialog(UserInfoActivity.this, R.layout.dialog_update_friend_mark_name);
        TextView mTvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        mTvTitle.setText("更改年龄");
        final EditText mEtAge = (EditText) dialog.findViewById(R.id.et_desc);
        mEtAge.setHint("请输入年龄");
        mEtAge.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEtAge.setText(String.valueOf(mUserInfo.getAge()));
        TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);
        mTvComfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text that does not parse leaves age at 0, which is refused like any value
                // outside 1 to 100. Examples: "" and "abc" become 0 and are refused, "101" is
                // refused, and "25" is accepted.
                String ageString = mEtAge.getText().toString();
                int age = 0;
                try {
                    age = Integer.parseInt(ageString);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
                if (age <= 0 || age > 100) {
                    Toast.makeText(UserInfoActivity.this, "年龄必须在1-100之间",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (dialog != null && dialog.getWindow() != null
                            && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    RequestParams params = new RequestParams();
                    params.put("uid", mUserModel.getUserId());
                    params.put("sign", mUserModel.getSign());
                    // The raw text is sent. The success handler parses the same text again, and
                    // since it passed parseInt here, that second parse succeeds.
                    params.put("age", mEtAge.getText().toString());
                    ApiHttpRequest.requestApiByPost(
                            "ApiAccount.changeAge", params,
                            new ApiRequestHandler(UserInfoActivity.this) {
                                @Override
                                public void handlerSuccess(JSONObject result) {
                                    try {
                                        Toast.makeText(
                                                UserInfoActivity.this,
                                                result.getString("errormsg"),
                                                Toast.LENGTH_SHORT).show();
                                        mUserInfo.setAge(Integer.parseInt(mEtAge
                                                .getText().toString()));
                                        setUserInfo(mUserInfo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                }
            }
        });

        dialog.show();

    }

    /**
     * Sends a follow request for mUserId and only toasts the server's message. IsFriend and the
     * menu stay as they are until the profile is reloaded.
     */
    protected void addFriendRequest() {
        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("userid", mUserId);
        params.put("sign", mUserModel.getSign());
        ApiHttpRequest.requestApiByPost(
                "ApiUser.addFriendRequest", params,
                new ApiRequestHandler(this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        try {
                            Toast.makeText(UserInfoActivity.this,
                                    result.getString("errormsg"),
                                    Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(UserInfoActivity.this, "添加失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Posts a report on mUserId without a confirmation step and toasts the server's message; no
     * local state changes.
     */
    protected void reportUser() {
        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("userid", mUserId);
        ApiHttpRequest.requestApiByPost("ApiUser.reportUser",
                params, new ApiRequestHandler(this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        try {
                            Toast.makeText(UserInfoActivity.this,
                                    result.getString("errormsg"),
                                    Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Same request shape as reportUser, posted to ApiUser.blockUser. The page stays open and
     * unchanged afterwards.
     */
    protected void blockUser() {
        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("userid", mUserId);
        ApiHttpRequest.requestApiByPost("ApiUser.blockUser",
                params, new ApiRequestHandler(this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        try {
                            Toast.makeText(UserInfoActivity.this,
                                    result.getString("errormsg"),
                                    Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Reachable only from the menu built when IsFriend is 1. Empty names are refused locally; on
     * success the new mark name is stored in mUserInfo and redrawn in the header row.
     */
    protected void updateFriendMarkName() {
        final CommonDialog dialog = new CommonDialog(UserInfoActivity.this, R.layout.dialog_update_friend_mark_name);
        final EditText mEtDesc = (EditText) dialog.findViewById(R.id.et_desc);
        mEtDesc.setText(mUserInfo.getMarkName());
        TextView mTvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.getWindow() != null
                        && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView mTvComfirm = (TextView) dialog.findViewById(R.id.tv_comfirm);
        mTvComfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mEtDesc.getText().length() == 0) {
                    Toast.makeText(UserInfoActivity.this, "备注名不能为空",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (dialog != null && dialog.getWindow() != null
                            && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    RequestParams params = new RequestParams();
                    params.put("uid", mUserModel.getUserId());
                    params.put("sign", mUserModel.getSign());
                    // The friend is identified by mUserId, and the new name goes in "name".
                    params.put("userid", mUserId);
                    params.put("name", mEtDesc.getText().toString());
                    ApiHttpRequest.requestApiByPost(
                            "ApiUser.updateFriendMarkName", params,
                            new ApiRequestHandler(UserInfoActivity.this) {

                                @Override
                                public void handlerSuccess(JSONObject result) {
                                    try {
                                        Toast.makeText(UserInfoActivity.this,
                                                result.getString("errormsg"),
                                                Toast.LENGTH_SHORT).show();
                                        mUserInfo.setMarkName(mEtDesc.getText()
                                                .toString());
                                        setUserInfo(mUserInfo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
        });

        dialog.show();
    }

    /** --------------------事件处理--------------------------- */
    @Override
    public void onBindListener() {
        super.onBindListener();
        mBackBtn.setOnClickListener(mBackClickListener);
        // The more button goes through this activity's onClick, which shows mQuickAction.
        mMoreBtn.setOnClickListener(this);
        // Setting the adapter here, after onFindViews has added the header, keeps the
        // header-before-adapter order.
        mPullLv.setAdapter(mCategoryAdapter);
        mPullLv.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh restarts paging at offset 0 and empties the topic list before
                // reloading the profile.
                mOffset = 0;
                mTopicList.clear();
                mCategoryAdapter.notifyDataSetChanged();
                // A page still out belongs to the old list; its reply is dropped.
                mTopicRequest++;
                // The profile's success handler then requests the first topic page from the reset
                // offset.
                getUserInfo();
            }
        });
        mPullLv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Fires every time the last row comes into view, whether or not a page is still
                // pending; the numbering in getTopicList decides which reply counts.
                getTopicList();
            }
        });
    }

    /**
     * Loads the profile of mUserId. On success it rebuilds mImgPathList, stores a new
     * UserInfoModel through setUserInfo, appends the add tile and then asks for a topic page, even
     * if parsing failed. On failure it fills the empty view or shows a toast, depending on whether
     * topics are already listed.
     */
    private void getUserInfo() {
        RequestParams params = new RequestParams();
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("userid", mUserId);
        params.put("v2", "2014");
        ApiHttpRequest.requestApiByPost("ApiUser.getUserInfo",
                params, new ApiRequestHandler(this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        try {
                            JSONObject info = result.getJSONObject("info");
                            int uid = info.getInt("Uid");
                            String userName = info.getString("UserName");
                            String sex = info.getString("Sex");
                            int age = info.getInt("Age");
                            String sign = info.getString("Sign");

                            String profession = info.getString("Profession");
                            String interests = info.getString("Interests");
                            String address = info.getString("Address");
                            String school = info.getString("School");
                            String other = info.getString("Other");
                            // Stored in the field straight away, so the chat buttons see it even
                            // if a later key is missing.
                            mChatId = info.getInt("ChatId");

                            String pfxChar = info.getString("PfxChar");
                            String avatar = info.getString("Avatar");

                            JSONArray photoJsonArr = info.getJSONArray("PhotoList");
                            // Cleared before refilling, so a reload neither duplicates photos nor
                            // keeps an old add tile.
                            mImgPathList.clear();
                            for (int i = 0; i < photoJsonArr.length(); i++) {
                                JSONObject photo = photoJsonArr.getJSONObject(i);
                                UserPhotoModel d = new UserPhotoModel(photo.getInt("Id"), photo.getString("Url"));
                                mImgPathList.add(d);
                            }

                            int isFriend = info.getInt("IsFriend");
                            String markName = info.getString("MarkName");
                            // This local variable shadows the field; setUserInfo assigns it to
                            // this.mUserInfo.
                            UserInfoModel mUserInfo = new UserInfoModel(uid,
                                    userName, sex, age, sign, profession, interests, pfxChar,
                                    avatar, mImgPathList, markName, address, school, other, isFriend);
                            setUserInfo(mUserInfo);
                            // Must follow setUserInfo, because addPhotoList reads mUserInfo to
                            // decide whether to add the tile.
                            addPhotoList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both success and parse failure, so topic paging continues
                        // from the current mOffset either way.
                        getTopicList();
                    }

                    @Override
                    public void handlerFailure(int status, String msg) {
                        super.handlerFailure(status, msg);
                        // Ends a pull-to-refresh that started this load.
                        mPullLv.onRefreshComplete();
                        if (mTopicList.size() == 0) {
                            // The empty view's first child is hidden, and its second child must be
                            // a TextView, which receives the message.
                            mLvEv.getChildAt(0).setVisibility(View.GONE);
                            TextView tv = (TextView) mLvEv.getChildAt(1);
                            if (status == -1) {// 网络错误
                                tv.setText(R.string.net_error);
                            } else {
                                tv.setText(msg);
                            }
                        } else {
                            // When topics are already shown, network errors (status -1) stay
                            // silent and any other error is toasted.
                            if (status != -1)
                                Toast.makeText(getBaseContext(), msg,
                                        Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Requests one page of mLimit topics starting at mOffset and appends the reply to mTopicList.
     * Example: two calls number themselves 1 and 2; if the reply to 1 arrives after call 2 has
     * started, 1 no longer equals mTopicRequest and that reply is dropped.
     */
    private void getTopicList() {
        // The last row showing again, or a refresh, while a page is still out asks again; the
        // earlier reply is then stale and must not be added as well.
        final int request = ++mTopicRequest;
        RequestParams params = new RequestParams();
        params.put("offset", mOffset);
        params.put("limit", mLimit);
        params.put("uid", mUserModel.getUserId());
        params.put("sign", mUserModel.getSign());
        params.put("userid", mUserId);
        ApiHttpRequest.requestApiByPost("ApiUser.getTopicList",
                params, new ApiRequestHandler(this) {

                    @Override
                    public void handlerSuccess(JSONObject result) {
                        if (request != mTopicRequest) {
                            return;
                        }
                        try {
                            // count is the user's total number of topics; below, it is compared
                            // with how many are listed.
                            int count = result.getInt("count");
                            JSONArray list = result.getJSONArray("list");

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject obj = list.getJSONObject(i);

                                int id = obj.getInt("Id");
                                String createTime = obj.getString("CreateTime");
                                // Online arrives as a boolean and is stored as 1 or 0.
                                int online = obj.getBoolean("Online") == true ? 1
                                        : 0;

                                ArrayList<String> pics = new ArrayList<String>();
                                JSONArray picsList = obj.getJSONArray("Pics");
                                for (int j = 0; j < picsList.length(); j++) {
                                    String str = picsList.getString(j);
                                    pics.add(str);
                                }

                                String avatar = obj.getString("Avatar");
                                String userName = obj.getString("UserName");
                                String content = obj.getString("Content");
                                String title = obj.getString("Title");
                                int uid = obj.getInt("Uid");
                                // A missing DiggCnt reads as 0. The other keys are read with get
                                // and throw instead, which ends parsing of the whole page.
                                int diggCount = obj.optInt("DiggCnt");
                                boolean isDigg = obj.getBoolean("IsDigged");

                                JSONArray diggdArray = obj
                                        .getJSONArray("DiggedUser");
                                JSONArray commentArray = obj
                                        .getJSONArray("CommentList");
                                ArrayList<UserModel> diggedList = new ArrayList<UserModel>();
                                ArrayList<CommentModel> commentList = new ArrayList<CommentModel>();

                                for (int k = 0; k < diggdArray.length(); k++) {
                                    JSONObject diggObj = diggdArray
                                            .getJSONObject(k);
                                    UserModel user = new UserModel();
                                    // Each digg entry carries only an id and a name, so avatar and
                                    // sign are set to empty strings.
                                    user.setAvatar("");
                                    user.setSign("");
                                    user.setUserId(diggObj.getInt("UserId"));
                                    user.setUserName(diggObj
                                            .getString("UserName"));
                                    diggedList.add(user);
                                }

                                for (int l = 0; l < commentArray.length(); l++) {
                                    JSONObject cmtObj = commentArray
                                            .getJSONObject(l);

                                    CommentModel cmt = new CommentModel();
                                    cmt.setAvatar(cmtObj.getString("Avatar"));
                                    cmt.setContent(cmtObj.getString("Content"));
                                    cmt.setUserId(cmtObj.getInt("UserId"));
                                    cmt.setUserName(cmtObj.getString("UserName"));
                                    commentList.add(cmt);
                                }
                                TopicModel data = new TopicModel(id, createTime,
                                        online, pics, avatar, userName, content,
                                        title, uid, diggCount, isDigg, commentList, diggedList);
                                mTopicList.add(data);
                            }
                            // Once every topic is listed, only pull-from-start stays enabled.
                            // Example: count 25 with pages of 10 gives 10, 20 and then 25 listed,
                            // and the third page switches the mode.
                            if (count == mTopicList.size()) {
                                mPullLv.setMode(Mode.PULL_FROM_START);
                            }

                            mPullLv.onRefreshComplete();
                            // Advanced by the number of topics actually received, not by mLimit,
                            // so a short page moves the offset only as far as it reached.
                            mOffset = mOffset + list.length();
                            mCategoryAdapter.notifyDataSetChanged();
                            // Goes to the override below with the same request number, so its
                            // checks pass and the placeholder row is added; the status value is
                            // not read there.
                            if (mTopicList.size() == 0)
                                handlerFailure(200, "暂无帖子列表");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a parse error with nothing listed, the empty view shows the
                            // network-error text.
                            if (mTopicList.size() == 0) {
                                mLvEv.getChildAt(0).setVisibility(View.GONE);
                                TextView tv = (TextView) mLvEv.getChildAt(1);
                                tv.setText(R.string.net_error);
                            }
                        }
                    }

                    @Override
                    public void handlerFailure(int status, String msg) {
                        if (request != mTopicRequest) {
                            return;
                        }
                        mPullLv.onRefreshComplete();
                        // Only when nothing is listed: the message goes into the empty view and is
                        // also added as a placeholder topic with id -1 that holds the message as
                        // its user name. A later refresh clears it along with the rest of
                        // mTopicList.
                        if (mTopicList.size() == 0) {
                            mLvEv.getChildAt(0).setVisibility(View.GONE);
                            TextView tv = (TextView) mLvEv.getChildAt(1);
                            tv.setText(msg);

                            TopicModel data = new TopicModel();
                            data.setId(-1);
                            data.setUserName(msg);
                            mTopicList.add(data);
                            mCategoryAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Makes the given profile the current one and redraws the header from it. It also rebuilds the
     * popup menu, which is why it is called after each successful edit as well as after loading.
     */
    protected void setUserInfo(UserInfoModel mUserInfo) {
        this.mUserInfo = mUserInfo;
        initPopupWindow();

        mBigImageLoader.display(mIvAvatar, mUserInfo.getAvatar());
        // Tapping the avatar opens the viewer only when there is an avatar url; otherwise the
        // listener is removed.
        if (!TextUtils.isEmpty(mUserInfo.getAvatar())) {
            mIvAvatar.setOnClickListener(this);
        } else {
            mIvAvatar.setOnClickListener(null);
        }
        mTvUserName.setText(mUserInfo.getUserName());
        mTvUserId.setText("在线ID：" + mUserInfo.getUid());
        mTvSex.setText("性别：" + mUserInfo.getSex());
        mTvAge.setText("年龄：" + mUserInfo.getAge());
        // The mark-name row and the follow/message row apply only to other users' profiles; on the
        // viewer's own profile they keep the visibility the layout gives them.
        if (mUserInfo.getUid() != mUserModel.getUserId()) {
            mTvMarkName.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(mUserInfo.getMarkName())) {
                mTvMarkName.setText("备注：未设置");
            } else {
                mTvMarkName.setText("备注：" + mUserInfo.getMarkName());
            }
            mLlAction.setVisibility(View.VISIBLE);
        }
        mTvDomain.setText(mUserInfo.getSign());

        mTvAddresd.setText(mUserInfo.getAddress());

        mTvJobs.setText(mUserInfo.getProfession());

        mTvScholl.setText(mUserInfo.getSchool());

        mTvInterset.setText(mUserInfo.getInterests());

        mTvOther.setText(mUserInfo.getOther());
    }

    /**
     * Appends the add tile on the viewer's own profile while it has fewer than 16 photos. It then
     * either refreshes the grid or hides the grid and its label when nothing is left to show.
     * Example: another user's profile with no photos hides both, while one's own profile with no
     * photos shows only the tile.
     */
    private void addPhotoList() {
        if (mImgPathList.size() < 16 && mUserInfo.getUid() == mUserModel.getUserId()) {
            mImgPathList.add(new UserPhotoModel(0, "add_tag"));
        }
        if (mImgPathList.size() > 0) {
            mImgGvAdapter.notifyDataSetChanged();
        } else {
            mImgGv.setVisibility(View.GONE);
            mTvImg.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the views that have this activity as their listener: the more button, the avatar,
     * and the avatar-source dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                // mQuickAction exists here because the button only becomes visible in
                // initPopupWindow.
                mQuickAction.show();
                break;
            // Opens the viewer with the avatar url as its only image.
            case R.id.avatar_iv:
                ArrayList<String> images = new ArrayList<String>();
                images.add(mUserInfo.getAvatar());
                Debug.Log("images = " + images.toString());
                Intent intent = new Intent(UserInfoActivity.this, ShowOriginalImageActivity.class);
                intent.putStringArrayListExtra("urls", images);
                intent.putExtra("position", 0);
                startActivity(intent);
                break;
            // Gallery pick for a new avatar; the result comes back as CHOOSE_PHOTO_ACTION.
            case R.id.gallery_choose_tv:
                Intent album = new Intent(Intent.ACTION_GET_CONTENT);
                album.setType("image/*");
                startActivityForResult(album, CHOOSE_PHOTO_ACTION);
                closePhotoDialog();
                break;
            // Same capture steps as the album dialog's camera option, but the result returns as
            // TAKE_PHOTO_ACTION, which leads to an avatar upload.
            case R.id.camera_take_tv:
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "'IMG'_yyyyMMdd_HHmmss");
                String phtoFileName = dateFormat.format(date) + ".jpg";
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mCaptureFile = new File(PHOTO_DIR, phtoFileName);
                try {
                    mCaptureFile.createNewFile();
                    i.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(mCaptureFile));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startActivityForResult(i, TAKE_PHOTO_ACTION);
                closePhotoDialog();
                break;
            case R.id.cancel_btn:
                closePhotoDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Dismisses only if the dialog exists and is still attached and showing, so it can be called
     * after the dialog has already gone.
     */
    private void closeUserPhotoDialog() {
        if (mUserPhotoDialog != null && mUserPhotoDialog.getWindow() != null
                && mUserPhotoDialog.isShowing()) {
            mUserPhotoDialog.dismiss();
        }
    }

    private void closePhotoDialog() {
        if (mPhotoDialog != null && mPhotoDialog.getWindow() != null
                && mPhotoDialog.isShowing()) {
            mPhotoDialog.dismiss();
        }
    }

    /**
     * Chains the pickers and cropping. A gallery or camera result for the avatar is cropped with
     * return code 1002, and one for an album photo with return code 1003. When the crop returns,
     * 1002 uploads AVATAR_CROP as the avatar and 1003 uploads it as an album photo. Any other
     * result code, such as a cancelled pick, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == CHOOSE_PHOTO_ACTION) {
                    IntentUtil.cropPhoto(UserInfoActivity.this, requestCode,
                            data, AVATAR_TMP, AVATAR_CROP, 1002, 600, 600);
                } else if (requestCode == TAKE_PHOTO_ACTION
                        && resultCode == RESULT_OK) {
                    if (mCaptureFile != null) {
                        String picUrl = mCaptureFile.getAbsolutePath();
                        // Camera shots are cropped from mCaptureFile's path, which was set when
                        // the camera was launched.
                        IntentUtil.cropPhoto(UserInfoActivity.this, 1, null,
                                picUrl, AVATAR_CROP, 1002, 600, 600);
                    }
                } else if (requestCode == 1002) {
                    uploadAvatar(AVATAR_CROP);
                } else if (requestCode == 1003) {
                    uploadPhoto(AVATAR_CROP);
                } else if (requestCode == CHOOSE_USERPHOTO_ACTION) {
                    // Gallery picks for the album are cropped from the picker's data into
                    // AVATAR_CROP, with 1003 as the return code.
                    IntentUtil.cropPhoto(UserInfoActivity.this, 1003, data,
                            AVATAR_TMP, AVATAR_CROP, 1003, 600, 600);
                } else if (requestCode == TAKE_USERPHOTO_ACTION
                        && resultCode == RESULT_OK) {
                    if (mCaptureFile != null) {
                        String picUrl = mCaptureFile.getAbsolutePath();
                        IntentUtil.cropPhoto(UserInfoActivity.this, 1, null,
                                picUrl, AVATAR_CROP, 1003, 600, 600);
                    }
                }
            } catch (Exception e) {
                // Any exception from cropping or uploading is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips the first resume, which follows onCreate's own fetch. Later resumes reload only the
     * viewer's own profile, so changes made in UserInfoEditActivity show up on return; getUserInfo
     * then also asks for another topic page at the current offset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mResume) {
            if (mUserId == mUserModel.getUserId()) {
                getUserInfo();
            }
        } else {
            mResume = true;
        }
    }
}
