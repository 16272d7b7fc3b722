/*
 * Screen metrics lookup, and a share helper that builds an ACTION_SEND intent and shows it through
 * the system chooser.
 */
package com.welravan.suipai.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * 界面辅助工具类
 */
public class UiHelper {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * 分享帖子：通过系统的分享（ACTION_SEND）选择器，有已缓存的图片文件时附上图片，否则附上图片地址。
     * silent、platform是第三方分享的参数，由用户在选择器中选择平台，这里不用。
     */
    public static void showShare(Context context, String text, String imagePath, String imageUrl, boolean silent,
            String platform, int topicId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String content = text;
        // The image is attached only when the path exists on disk; a null or deleted path switches
        // to text/plain.
        if (imagePath != null && new File(imagePath).exists()) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        } else {
            intent.setType("text/plain");
            if (!TextUtils.isEmpty(imageUrl)) {
                // The URL is appended after a space only when it is non-empty; otherwise the text
                // goes out alone.
                content = text + " " + imageUrl;
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }
}
