/*
 * Holds process-wide state: the cache, the logged-in user restored from that cache at startup, and
 * a static started flag that IndexActivity clears when it is destroyed.
 */
package com.welravan.suipai;

import android.app.Application;

import com.welravan.suipai.framework.cache.ACache;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.util.CrashHandler;

/**
 * Application
 */
public class IApplication extends Application {
    private ACache mCache; // 自定义缓存管理工具
    private UserModel mUserModel; // 用户信息（自动登陆）
    private static boolean mHasStart = false; // 应用是否启动

    @Override
    public void onCreate() {
        super.onCreate();

        mCache = ACache.get(this, "com.welravan.suipai");
        // When no user was saved under this key, WelcomeActivity and DescActivity treat the null
        // result as logged out.
        mUserModel = (UserModel) mCache.getAsObject("cache_user_key");

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
    }

    /**
     * 自定义缓存工作对象
     * 
     * @return
     */
    public ACache getACache() {
        return mCache;
    }

    /**
     * 设置用户信息
     */
    public void setUserModel(UserModel userModel) {
        // Changes only the in-memory copy; activities already created keep the user they read in
        // SuperActivity.onCreate.
        mUserModel = userModel;
    }

    /**
     * 获取用户信息
     */
    public UserModel getUserModel() {
        return mUserModel;
    }

    /**
     * 获取应用启动状态
     * 
     * @return
     */
    public static boolean hasStart() {
        return mHasStart;
    }

    /**
     * 设置应用启动状态
     * 
     * @param start
     */
    public static void setStart(boolean start) {
        mHasStart = start;
    }
}
