/*
 * Returns the shared external storage root without checking whether it is mounted.
 */
package com.welravan.suipai.util;

import android.os.Environment;

import java.io.File;

/**
 * SD卡（外部存储）工具类
 */
public class SDcardUtil {

    /**
     * 外部存储根目录
     */
    public static File getRoot() {
        return Environment.getExternalStorageDirectory();
    }
}
