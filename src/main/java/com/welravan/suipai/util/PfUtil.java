/*
 * Wraps one SharedPreferences file named in the constructor. The getters pass the default through
 * for missing keys. Each put opens its own editor and commits synchronously, so several puts mean
 * several disk writes.
 */
package com.welravan.suipai.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写工具，文件名由调用者指定
 */
public class PfUtil {

    private SharedPreferences mPf;

    public PfUtil(Context context, String name) {
        // MODE_PRIVATE limits the file to this app.
        mPf = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPf.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPf.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPf.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPf.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        mPf.edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        mPf.edit().putString(key, value).commit();
    }
}
