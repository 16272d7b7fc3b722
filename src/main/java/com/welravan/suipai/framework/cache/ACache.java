/*
 * Stores serializable values as one file per key under a named folder of the app cache directory.
 * Each file holds an expiry time in milliseconds, then the object. Reads check the expiry before
 * the object and delete stale files. A failed write deletes the file instead of keeping a partial
 * entry.
 */
package com.welravan.suipai.framework.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 文件缓存：每个键一个文件，保存在应用缓存目录下以缓存名命名的文件夹中；文件中先写过期时间再写对象。
 */
public class ACache {

    /** 永不过期 */
    private static final long NO_EXPIRY = -1;

    private File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
        // mkdirs creates the folder when it is missing. Every get call builds a new instance over
        // the same folder.
        mCacheDir.mkdirs();
    }

    public static ACache get(Context context, String cacheName) {
        return new ACache(new File(context.getCacheDir(), cacheName));
    }

    /**
     * 保存对象，永不过期；value为null时清除该键
     */
    public void put(String key, Serializable value) {
        write(key, value, NO_EXPIRY);
    }

    /**
     * 保存对象，saveTime秒后过期；value为null时清除该键
     */
    public void put(String key, Serializable value, int saveTime) {
        // For example, saveTime 60 at clock t stores expiry t + 60000. The long literal keeps the
        // multiply from overflowing int for large saveTime.
        write(key, value, System.currentTimeMillis() + saveTime * 1000L);
    }

    private void write(String key, Serializable value, long expiry) {
        File file = new File(mCacheDir, key);
        if (value == null) {
            file.delete();
            return;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeLong(expiry);
                out.writeObject(value);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * 读取对象；不存在、已过期（同时删除文件）或读取失败时返回null
     */
    public Object getAsObject(String key) {
        File file = new File(mCacheDir, key);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                long expiry = in.readLong();
                // The -1 marker means no expiry. Any other value is compared with the current
                // time, and the entry counts as expired only once that time is strictly later.
                if (expiry != NO_EXPIRY && System.currentTimeMillis() > expiry) {
                    file.delete();
                    return null;
                }
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
