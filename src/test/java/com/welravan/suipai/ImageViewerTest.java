package com.welravan.suipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.common.ShowOriginalImageActivity;
import com.welravan.suipai.util.Md5Util;
import com.welravan.suipai.util.StorageUtils;
import com.welravan.suipai.widget.WebViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The image viewer (ShowOriginalImageActivity, WebImageDetailFragment, WebViewPager, RoundProgressBar). */
public class ImageViewerTest extends AppTestBase {

    @Test
    public void downloadsWithProgressShowsPageNumbersAndSaves() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String base = server.baseUrl() + "files/";
        // the third page is a topic picture's thumbnail URL: the page shows it while it downloads
        // the full picture (the URL without "_100") into a file of its own, with progress
        File big = new File(app().getFilesDir(), "big.jpg");
        Files.write(big.toPath(), resource("splash.png"));
        UserModel ann = signUp("ann");
        addTopic(ann, "big", big);
        String full = topics(ann).getJSONObject(0).getJSONArray("Pics").getString(0);
        final Activity a = viewer(0, base + "ad1.png", base + "ad2.png", full.replace(".jpg", "_100.jpg"));
        TextView pageNum = (TextView) a.findViewById(R.id.page_num);
        assertEquals("1/3", pageNum.getText().toString());
        final WebViewPager pager = (WebViewPager) a.findViewById(R.id.pager);
        final String file1 = cachePath(a, base + "ad1.png"), file2 = cachePath(a, base + "ad2.png");
        waitUntil("the first two pages", () -> shows(pager, file1) && shows(pager, file2));

        // turning a page loads the one after it: run the main looper a task at a time, to see the
        // ring its progress updates show before the picture replaces it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pager.setCurrentItem(1);
        assertEquals("2/3", pageNum.getText().toString());
        String file3 = cachePath(a, full);
        boolean ringShown = false;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!shows(pager, file3)) {
            assertTrue("timed out loading the third page", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            for (int i = 0; i < pager.getChildCount(); i++) {
                ringShown |= pager.getChildAt(i).findViewById(R.id.progerss_text).getVisibility() == View.VISIBLE;
            }
        }
        assertTrue("download progress shown", ringShown);
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            assertEquals(View.GONE, page.findViewById(R.id.progerss_text).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.iv_thumb).getVisibility());
        }
        byte[] picture = resource("ad2.png");
        assertArrayEquals(picture, Files.readAllBytes(new File(file2).toPath()));

        a.findViewById(R.id.save).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "contactshub/save").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
        // (Robolectric then refuses the implicit media-scanner intent that a targetSdk 19 app may
        // still send, so an error toast follows this one here.)
        assertTrue(ShadowToast.showedToast("已保存到：" + saved[0].getAbsolutePath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.sdcard_not_enable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPictureShowsFailureIconAndBadPositionCloses() throws Exception {
        String url = server.baseUrl() + "files/none.png";
        final Activity a = viewer(0, url);
        assertEquals(View.GONE, a.findViewById(R.id.page_num).getVisibility());
        final WebViewPager pager = (WebViewPager) a.findViewById(R.id.pager);
        waitUntil("the failure icon", () -> shows(pager, "icon_load_failed.png"));
        assertFalse(new File(cachePath(a, url)).exists());

        assertTrue(viewer(1, url).isFinishing());
    }

    private static Activity viewer(int position, String... urls) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("urls", new ArrayList<>(Arrays.asList(urls)));
        extras.putInt("position", position);
        return open(ShowOriginalImageActivity.class, extras);
    }

    /** Where the viewer keeps a downloaded picture: the cache folder, named by the URL's MD5. */
    private static String cachePath(Activity a, String url) {
        return StorageUtils.getCacheDirectory(a).getPath() + "/" + Md5Util.MD5Encode(url);
    }

    /** Whether a page of the pager has its WebView showing a page that names the given file. */
    private static boolean shows(ViewGroup pager, String file) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = (WebView) pager.getChildAt(i).findViewById(R.id.web_view);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            if (web.getVisibility() == View.VISIBLE && page != null && page.data.contains(file)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] resource(String name) throws Exception {
        try (java.io.InputStream in = ImageViewerTest.class.getResourceAsStream("/stubserver/" + name)) {
            return in.readAllBytes();
        }
    }
}
