/*
 * Drives ShowOriginalImageActivity under Robolectric against the test server. Each test opens the
 * viewer with a list of URLs and, for two of them, a start position. It then checks page
 * numbering, downloads into cache files named by each URL's MD5, the progress ring, saving to
 * external storage, and the failure cases. A page counts as shown by what its WebView last
 * received through loadDataWithBaseURL, which must name the expected cache file or failure icon.
 * The first two tests build the activity through viewer and find pages through cachePath and
 * shows.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The image viewer (ShowOriginalImageActivity, WebImageDetailFragment, WebViewPager, RoundProgressBar). */
public class ImageViewerTest extends AppTestBase {

    @Test
    public void downloadsWithProgressShowsPageNumbersAndSaves() throws Exception {
        // Storage is reported as mounted so the save click near the end can write; the state is
        // flipped to removed afterwards to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each URL is served from the stub server's files path, so the two ads resolve to bundled
        // resources fetched over HTTP.
        String base = server.baseUrl() + "files/";
        // the third page is a topic picture's thumbnail URL: the page shows it while it downloads
        // the full picture (the URL without "_100") into a file of its own, with progress
        File big = new File(app().getFilesDir(), "big.jpg");
        Files.write(big.toPath(), resource("splash.png"));
        UserModel ann = signUp("ann");
        addTopic(ann, "big", big);
        // The server returns the stored full-size URL of the topic's first picture.
        String full = topics(ann).getJSONObject(0).getJSONArray("Pics").getString(0);
        // The thumbnail URL is the full one with ".jpg" replaced by "_100.jpg", so ".../x.jpg"
        // becomes ".../x_100.jpg"; the viewer must derive the full URL back from it.
        final Activity a = viewer(0, base + "ad1.png", base + "ad2.png", full.replace(".jpg", "_100.jpg"));
        TextView pageNum = (TextView) a.findViewById(R.id.page_num);
        // Position 0 of three URLs reads "1/3": the shown index is 1-based and the count is the
        // list size.
        assertEquals("1/3", pageNum.getText().toString());
        final WebViewPager pager = (WebViewPager) a.findViewById(R.id.pager);
        final String file1 = cachePath(a, base + "ad1.png"), file2 = cachePath(a, base + "ad2.png");
        // Page 2's file is awaited before any page turn, so the pager has already built the
        // neighbour of the shown page.
        waitUntil("the first two pages", () -> shows(pager, file1) && shows(pager, file2));
        // the pager holds the WebView of the page shown, as it needs to tell a zoomed one
        assertTrue(shows(pager.getCurrentPageWebView(), file1));

        // turning a page loads the one after it: run the main looper a task at a time, to see the
        // ring its progress updates show before the picture replaces it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pager.setCurrentItem(1);
        assertEquals("2/3", pageNum.getText().toString());
        assertTrue(shows(pager.getCurrentPageWebView(), file2));
        // The cache file for the third page is keyed by the full URL, not by the thumbnail URL the
        // viewer was given.
        String file3 = cachePath(a, full);
        boolean ringShown = false;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ten-second deadline for the whole loop; the assert on the next lines fails the test once
        // it passes.
        long end = System.currentTimeMillis() + 10000;
        while (!shows(pager, file3)) {
            assertTrue("timed out loading the third page", System.currentTimeMillis() < end);
            // When the looper has nothing queued, background work may still be running, so the
            // loop sleeps briefly instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // The rings are checked after every single task, so a ring that shows for only a few
            // updates is still caught; the flag only ever turns true.
            for (int i = 0; i < pager.getChildCount(); i++) {
                ringShown |= pager.getChildAt(i).findViewById(R.id.progerss_text).getVisibility() == View.VISIBLE;
            }
        }
        assertTrue("download progress shown", ringShown);
        // All three pages exist at once, so the check below covers every page.
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Once loading ends, no page may still show its ring or thumbnail.
            assertEquals(View.GONE, page.findViewById(R.id.progerss_text).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.iv_thumb).getVisibility());
        }
        byte[] picture = resource("ad2.png");
        // The cache file holds exactly the bytes of the bundled resource of the same name.
        assertArrayEquals(picture, Files.readAllBytes(new File(file2).toPath()));

        // Save acts on the shown page, which is page 2, so the single saved file must match
        // ad2.png.
        a.findViewById(R.id.save).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "contactshub/save").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
        // The toast includes the absolute path of the saved file.
        assertEquals("已保存到：" + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The saved path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        a.findViewById(R.id.save).performClick();
        // With storage removed, saving only shows the sdcard_not_enable toast.
        assertEquals(a.getString(R.string.sdcard_not_enable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPictureShowsFailureIconAndBadPositionCloses() throws Exception {
        String url = server.baseUrl() + "files/none.png";
        final Activity a = viewer(0, url);
        // With a single picture, no page counter is shown.
        assertEquals(View.GONE, a.findViewById(R.id.page_num).getVisibility());
        final WebViewPager pager = (WebViewPager) a.findViewById(R.id.pager);
        waitUntil("the failure icon", () -> shows(pager, "icon_load_failed.png"));
        // A failed download leaves no cache file behind.
        assertFalse(new File(cachePath(a, url)).exists());

        // One URL allows only position 0, so position 1 makes the viewer finish at once.
        assertTrue(viewer(1, url).isFinishing());
    }

    @Test
    public void closingWhileADownloadFailsShowsNothing() throws Exception {
        // a server that takes the connection and then drops it without an answer
        final ServerSocket silent = new ServerSocket(0);
        // A CopyOnWriteArrayList is used because the accept thread adds sockets while the test
        // thread reads and closes them.
        final List<Socket> held = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                while (true) {
                    // The loop ends when closing the server socket makes accept throw; that
                    // exception is swallowed.
                    held.add(silent.accept());
                }
            } catch (Exception closed) {
            }
        }).start();
        Bundle extras = new Bundle();
        // No position extra is put, so the viewer starts from its default.
        extras.putStringArrayList("urls", new ArrayList<>(Arrays.asList("http://127.0.0.1:" + silent.getLocalPort() + "/p.jpg")));
        ActivityController<ShowOriginalImageActivity> viewer = Robolectric.buildActivity(ShowOriginalImageActivity.class,
                new Intent(app(), ShowOriginalImageActivity.class).putExtras(extras)).setup();
        // The wait is for the silent server to have accepted two connections, meaning the download
        // is under way.
        waitUntil("the download", () -> held.size() == 2);
        // The activity is finished and destroyed before the connections drop, so any failure
        // arrives after it is gone.
        viewer.get().finish();
        viewer.pause().stop().destroy();
        silent.close();
        for (Socket s : held) {
            s.close();
        }
        // A pause lets the failed request come back, and idling then runs whatever it posted; the
        // test passes as long as that work throws nothing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The URLs go in as an ArrayList under "urls", and the start index goes under "position".
     */
    private static Activity viewer(int position, String... urls) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("urls", new ArrayList<>(Arrays.asList(urls)));
        extras.putInt("position", position);
        return open(ShowOriginalImageActivity.class, extras);
    }

    /** Where the viewer keeps a downloaded picture: the cache folder, named by the URL's MD5. */
    private static String cachePath(Activity a, String url) {
        // Example: base + "ad1.png" maps to the cache directory joined with MD5Encode of that full
        // URL string.
        return StorageUtils.getCacheDirectory(a).getPath() + "/" + Md5Util.MD5Encode(url);
    }

    /** Whether a page of the pager has its WebView showing a page that names the given file. */
    private static boolean shows(ViewGroup pager, String file) {
        // Every child is checked, not only the current page, so preloaded neighbours count too.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (shows((WebView) pager.getChildAt(i).findViewById(R.id.web_view), file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(WebView web, String file) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // Only the last loadDataWithBaseURL call counts, and only while the WebView is visible, so
        // an earlier thumbnail or progress page does not match.
        return web.getVisibility() == View.VISIBLE && page != null && page.data.contains(file);
    }

    private static byte[] resource(String name) throws Exception {
        // Resources are read from /stubserver/ on the test classpath; a missing name makes
        // getResourceAsStream return null and the read throw.
        try (java.io.InputStream in = ImageViewerTest.class.getResourceAsStream("/stubserver/" + name)) {
            return in.readAllBytes();
        }
    }
}
