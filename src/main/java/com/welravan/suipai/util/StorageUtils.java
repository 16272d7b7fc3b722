/*
 * Picks a cache directory, preferring the app's external cache when external storage is mounted.
 */
package com.welravan.suipai.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存目录工具类
 */
public class StorageUtils {

    /**
     * 外部存储已挂载时返回应用的外部缓存目录，否则返回内部缓存目录
     */
    public static File getCacheDirectory(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalCacheDir();
            // getExternalCacheDir can return null even when the state is mounted, so the internal
            // cache is the fallback.
            if (dir != null) {
                return dir;
            }
        }
        return context.getCacheDir();
    }
}
