/*
 * Loads images for ImageViews off the main thread. A shared pool resolves each request to a local
 * file, downloading a remote URL only when its cache file is absent. The file is decoded
 * down-sampled toward the configured size. The bitmap is posted to the main thread and set only if
 * mViews still records the same URL as that view's latest request, so a recycled row never shows
 * an older image.
 */
package com.welravan.suipai.framework.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welravan.suipai.util.FileUtil;
import com.welravan.suipai.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 图片加载：在后台线程把图片下载到缓存目录（文件名为URL的MD5），按指定尺寸采样解码，
 * 再在主线程设置到ImageView上（只在该ImageView最后请求的仍是这个URL时）。本地文件路径直接解码。
 */
public class ImageLoader {

    /**
     * The pool is static, so every loader instance shares these three threads. Daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });

    private String mCacheDir;
    private int mWidth;
    private int mHeight;
    /**
     * Bound to the main looper, so pool threads can post results no matter which thread built the
     * loader.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /** The url each ImageView asked for last; read and written on the main thread only. */
    private Map<ImageView, String> mViews = new WeakHashMap<ImageView, String>();

    public ImageLoader(Context context, String cacheDir, int size) {
        this(context, cacheDir, size, size);
    }

    /**
     * width and height are decode targets; a value of 0 or less turns off down-sampling.
     */
    public ImageLoader(Context context, String cacheDir, int width, int height) {
        mCacheDir = cacheDir;
        mWidth = width;
        mHeight = height;
        new File(cacheDir).mkdirs();
    }

    public void display(ImageView imageView, String url) {
        displayImage(url, imageView, 0);
    }

    /**
     * 显示图片，placeholderRes（非0时）在图片加载完成前显示
     */
    public void displayImage(final String url, final ImageView imageView, int placeholderRes) {
        // Recording the URL first makes this the view's latest request, so a slower earlier load
        // for the same view is dropped when it finishes.
        mViews.put(imageView, url);
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        // An empty URL still replaces the recorded request, so a pending load for this view will
        // not be applied.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * URL对应的缓存文件路径
     */
    public String getCacheImagePath(String url) {
        return mCacheDir + "/" + Md5Util.MD5Encode(url);
    }

    private Bitmap load(String url) {
        String path;
        if (url.startsWith("file://")) {
            path = url.substring("file://".length());
        } else if (url.startsWith("/")) {
            path = url;
        } else {
            path = getCacheImagePath(url);
            File file = new File(path);
            if (!file.exists()) {
                try {
                    download(url, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions; the second decodes the pixels with the
        // sample size computed from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, mWidth, mHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Downloads to a temporary file first, so the cache never holds a partial image.
     */
    private static void download(String url, File file) throws IOException {
        // The thread id in the temporary name keeps two pool threads fetching the same URL from
        // sharing a file. The finally deletes the temp file, which no longer exists after a
        // successful rename.
        File tmp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15 * 1000);
        conn.setReadTimeout(30 * 1000);
        try {
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                FileUtil.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            conn.disconnect();
            tmp.delete();
        }
    }

    /**
     * 采样率：保证采样后的宽高都不小于要求的宽高的最大2的幂
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Example: a 2000x1500 image with request 400x300 passes at halving (1000x750) and
        // quartering (500x375), fails at 250x187, giving 4.
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
