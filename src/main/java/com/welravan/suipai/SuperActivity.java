/*
 * Base activity for most screens: on creation it forces portrait with no title bar, builds two
 * image loaders over one cache directory, and copies the cache and the logged-in user from
 * IApplication. Its setContentView override then runs four empty hooks in a fixed order, so
 * subclasses can split their setup into steps.
 */
package com.welravan.suipai;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.welravan.suipai.framework.cache.ACache;
import com.welravan.suipai.framework.imageloader.ImageLoader;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.util.StorageUtils;
import com.welravan.suipai.util.UiHelper;

import java.io.File;

/**
 * SuperActivity 集成常规Activity处理方式
 * 
 */
public class SuperActivity extends Activity {
    public ImageLoader mImageLoader; // 图片加载工具
    public ImageLoader mBigImageLoader; // 大图加载工具
    public ACache mACache; // 自定义缓存工具
    public UserModel mUserModel; // 用户信息存储类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏显示
        // Subclasses must call super.onCreate before their own setContentView, because a window
        // feature cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题

        // 获取公共对象
        IApplication app = (IApplication) getApplication();

        DisplayMetrics dm = UiHelper.getDisplayMetrics(this);
        File cacheDir = StorageUtils.getCacheDirectory(this);
        String cacheUrl = cacheDir.getPath();

        mImageLoader = new ImageLoader(this, cacheUrl, 64);
        // 大图尺寸按屏幕宽度的1/5计算
        mBigImageLoader = new ImageLoader(this, cacheUrl, dm.widthPixels / 5);
        mACache = app.getACache();
        mUserModel = app.getUserModel();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The hooks run only after the layout is inflated, so onFindViews can look up views. A
        // subclass that never calls setContentView(int) gets none of these hooks.
        onInit();
        onFindViews();
        onInitViewData();
        onBindListener();
    }

    /**
     * 初始化数据参数
     */
    public void onInit() {

    }

    /**
     * 查找View对象
     */
    public void onFindViews() {

    }

    /**
     * 初始化View数据
     */
    public void onInitViewData() {

    }

    /**
     * 绑定Listener
     */
    public void onBindListener() {

    }

    /**
     * 返回OnClickListener
     */
    public OnClickListener mBackClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
