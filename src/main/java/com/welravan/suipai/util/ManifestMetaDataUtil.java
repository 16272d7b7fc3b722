/*
 * Reads the app's own versionName from the package manager; flags 0 ask for no extra data, and a
 * failed lookup yields an empty string.
 */
package com.welravan.suipai.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 读取AndroidManifest中的信息
 */
public class ManifestMetaDataUtil {

    /**
     * 应用的versionName，读取失败时返回""
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
