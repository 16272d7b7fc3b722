/*
 * Image helpers. downloadImage reads the whole body into memory, measures it with a bounds-only
 * decode, then decodes again at the sample size from calculateInSampleSize, which delegates to
 * ImageLoader. saveImage2SDcard compresses a bitmap to disk at quality 100, and getExifOrientation
 * maps the EXIF tag to degrees.
 */
package com.welravan.suipai.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.welravan.suipai.framework.imageloader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具类：下载、保存、EXIF方向、采样率
 */
public class ImageUtil {

    /**
     * 下载图片并按width x height采样解码（在后台线程调用）；无法解码时返回null
     */
    public static Bitmap downloadImage(String url, int width, int height) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read time limits of 15 and 30 seconds; running past them throws an
        // IOException to the caller.
        conn.setConnectTimeout(15 * 1000);
        conn.setReadTimeout(30 * 1000);
        byte[] data;
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            in.close();
            // The bytes are buffered because they are decoded twice: once for bounds and once for
            // pixels.
            data = out.toByteArray();
        } finally {
            // Disconnects in finally, so the connection is released even when reading fails.
            conn.disconnect();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In the first pass only outWidth and outHeight are filled and no pixels are allocated;
        // inSampleSize needs those two values.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * 保存图片到文件，format为"png"时存PNG，否则存JPEG；目录不存在时创建
     */
    public static void saveImage2SDcard(String path, Bitmap bitmap, String format) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap.CompressFormat cf = "png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 100; PNG is lossless and ignores this value.
            bitmap.compress(cf, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * 图片EXIF中记录的旋转角度（0、90、180、270），读取不到时为0
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag defaults to NORMAL, and every value except the three rotations, flips
            // included, falls to 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 采样率，与ImageLoader共用同一算法
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return ImageLoader.calculateInSampleSize(options, reqWidth, reqHeight);
    }
}
