/*
 * Static navigation helpers: redirect starts an activity with optional extras and can finish the
 * caller, openUrl sends ACTION_VIEW, and cropPhoto builds a 1:1 crop request whose result is
 * written to a file.
 */
package com.welravan.suipai.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * 界面跳转工具类
 */
public class IntentUtil {

    /**
     * 打开界面
     * 
     * @param finishCurrent 是否关闭当前界面
     * @param bundle 传给新界面的参数，可为null
     */
    public static void redirect(Activity context, Class<?> cls, boolean finishCurrent, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
        if (finishCurrent) {
            // finish comes after startActivity, so the new screen is already requested when the
            // caller closes.
            context.finish();
        }
    }

    /**
     * 用浏览器打开网址
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no app handles the URL.
        context.startActivity(intent);
    }

    /**
     * 调用系统裁剪：裁剪data中的图片Uri，没有时裁剪文件srcPath；裁成width x height的正方形写入outPath，
     * 结果以requestCode返回。source是取得图片的请求码，裁剪本身不用它。
     */
    public static void cropPhoto(Activity activity, int source, Intent data, String srcPath, String outPath,
            int requestCode, int width, int height) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        // A missing result intent, or one without data, falls back to the file at srcPath.
        if (uri == null) {
            uri = Uri.fromFile(new File(srcPath));
        }
        File out = new File(outPath);
        // Creates the output's directories so the crop app can write outPath.
        out.getParentFile().mkdirs();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        // With return-data false, the cropped image arrives through the EXTRA_OUTPUT file instead
        // of as a bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, requestCode);
    }
}
