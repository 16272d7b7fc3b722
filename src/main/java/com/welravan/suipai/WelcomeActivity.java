/*
 * Shows the splash screen for a fixed three seconds, then routes to the first-run guide, the login
 * screen or the main screen. Meanwhile it records the screen size in Config and uses preferences
 * to decide whether to show a cached splash image or start GetSplishImageTask to fetch a new one.
 * A background thread does the wait and posts to a main-thread handler. onDestroy interrupts the
 * thread and drops any pending message.
 */
package com.welravan.suipai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.welravan.suipai.config.Config;
import com.welravan.suipai.task.GetSplishImageTask;
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.util.Debug;
import com.welravan.suipai.util.DeviceInfoUtil;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.util.PfUtil;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends SuperActivity {

    private Thread mSplashTimer;

    /**
     * Created along with the activity on the main thread, so handleMessage runs on the UI thread
     * and can start activities; the message content is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            PfUtil pf = new PfUtil(WelcomeActivity.this, "com.welravan.suipai");
            // A missing key counts as a first launch; DescActivity stores false once its guide is
            // finished.
            boolean isFirst = pf.getBoolean(Config.FIRST_OPEN, true); // 是否首次打开：默认会true

            if (isFirst) {
                IntentUtil.redirect(WelcomeActivity.this, DescActivity.class, true, null);
            } else {
                // 自动登陆标示
                if (mUserModel == null) {
                    // 前往登陆界面
                    IntentUtil.redirect(WelcomeActivity.this, LoginActivity.class, true, null);
                } else {
                    // 自动登陆，直接进入主界面
                    IntentUtil.redirect(WelcomeActivity.this, IndexActivity.class, true, null);
                }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // 保存分辨率数据，方便后面使用
        int[] screenSize = DeviceInfoUtil.getScreenSize(this);
        Config.screenWidth = screenSize[0];
        Config.screenHeight = screenSize[1];

        Debug.Log("width = " + screenSize[0]);
        Debug.Log("height = " + screenSize[1]);

        PfUtil pf = new PfUtil(this, "com.welravan.suipai");
        boolean showScreen = pf.getBoolean("screen_show", false);

        if (showScreen) {
            ImageView imageView = (ImageView) findViewById(R.id.image);

            // Current time in whole seconds, compared directly with the stored screen_start and
            // screen_end values.
            int nowTime = (int) (System.currentTimeMillis() / 1000);
            int screenStart = pf.getInt("screen_start", 0);
            int screenEnd = pf.getInt("screen_end", 0);

            // 首先验证是否在显示时间段内
            if (nowTime > screenStart && nowTime < screenEnd) {
                // 如果已缓存了就显示缓存图片
                String SplishImageCache = pf.getString("screen_image", ""); // 获取缓存图片
                String Splishfile = GetSplishImageTask.getScreenImageCachePath(SplishImageCache); // 获取本地图片全路径
                Bitmap bmp = BitmapFactory.decodeFile(Splishfile);
                // A null bitmap leaves the image from the layout in place.
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                }
            } else {
                // 重新获取
                pf.putBoolean("screen_show", false);
                new GetSplishImageTask(this);
            }

        } else {
            // 初始化
            new GetSplishImageTask(this);
        }

        // 新建一个线程，使程序在welcome页（开场动画）停留3秒后加载
        mSplashTimer = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The delay is fixed at 3 seconds whatever happens with the splash image
                    // fetch. Leaving the activity cancels the pending redirect (onDestroy).
                    Thread.sleep(3000);
                    mHandler.sendEmptyMessage(0);

                } catch (InterruptedException e) {
                    // Interrupted when the user leaves the splash screen: no message is sent.
                    e.printStackTrace();
                }
            }
        });
        mSplashTimer.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the sleeping thread makes it skip sendEmptyMessage; removeMessages covers
        // the case where the message was already queued.
        mSplashTimer.interrupt();
        mHandler.removeMessages(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
