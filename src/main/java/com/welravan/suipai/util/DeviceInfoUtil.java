/*
 * Two static helpers: one reads the default display's pixel size through an activity's window
 * manager, the other asks the content resolver for a Uri's DATA column to get a file path.
 */
package com.welravan.suipai.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

/**
 * 设备信息工具类
 */
public class DeviceInfoUtil {

    /**
     * 屏幕尺寸（像素）：{宽, 高}
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The values follow the current orientation, so width and height swap when the screen
        // rotates.
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    /**
     * 把content://形式的图片Uri转换为文件路径（内容提供者的DATA列），查不到时返回null
     */
    public static String uriConvert2path(Context context, Uri uri) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
                null, null);
        if (cursor != null) {
            // Only the first row is read; an empty cursor leaves path null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }
}
