/*
 * One page of the original-image viewer. It first shows the ImageLoader thumbnail. It then
 * downloads the full-size URL ("_100.jpg" replaced by ".jpg") into the loader's cache path on a
 * background task, drawing percent progress in a RoundProgressBar. showImage then loads an HTML
 * page into the WebView that displays the file, or a load-failed asset, and re-enables the
 * activity's save controls. A confirmed single tap finishes the activity. On destroy, the task is
 * cancelled, the WebView is blanked, and a file whose download did not reach 100 percent and was
 * never rendered is deleted.
 */
package com.welravan.suipai.ui.common;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.welravan.suipai.R;
import com.welravan.suipai.framework.imageloader.AsyncTask;
import com.welravan.suipai.framework.imageloader.ImageLoader;
import com.welravan.suipai.util.FileUtil;
import com.welravan.suipai.util.StorageUtils;
import com.welravan.suipai.util.UiHelper;
import com.welravan.suipai.widget.RoundProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This fragment populates the children of the ViewPager in
 * {@link ShowOriginalImageActivity}.
 */
public class WebImageDetailFragment extends Fragment implements View.OnTouchListener {

	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	/**
	 * Top of the percent scale and the divisor that sets write's reporting step.
	 */
	private static final int PROGRESS_MAX = 100;
	/**
	 * Buffer size for both the network input stream and the file output stream.
	 */
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	int img_position = 0;
	int img_count = 0;

	private ImageView thumb;
	private RoundProgressBar progressText;
	/**
	 * Highest percent shown so far; deleteUnfinishedFile reads it to judge whether a download
	 * completed.
	 */
	private int lastProgress = 0;

	private WebView webView;

	private GestureDetector singleTapDetecture;

	private String imageUrl;
	/**
	 * True only when showImage found the downloaded file; it keeps onDestroy from deleting a file
	 * that was displayed.
	 */
	private boolean render = false;
	private Bundle arguments;
	private ImageLoader mImageLoader;

	/**
	 * Factory method to generate a new instance of the fragment given an image
	 * url.
	 * 
	 * @param imageUrl
	 *            The image url to load
	 * @return A new instance of WebImageDetailFragment with the image url extra
	 */
	public static WebImageDetailFragment newInstance(String imageUrl) {
		// The URL goes into the arguments Bundle so it is available again when the state pager
		// recreates the fragment.
		final WebImageDetailFragment f = new WebImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		f.setArguments(args);

		return f;
	}

	/**
	 * Empty constructor, required as per Fragment docs
	 */
	public WebImageDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		arguments = getArguments();
		imageUrl = arguments != null ? arguments.getString(IMAGE_DATA_EXTRA) : null;
		DisplayMetrics dm = UiHelper.getDisplayMetrics(getActivity());
		String dir = StorageUtils.getCacheDirectory(getActivity()).getPath();
		mImageLoader = new ImageLoader(getActivity(), dir, dm.widthPixels,
			dm.heightPixels);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate and locate the thumbnail and the WebView
		final View v = inflater.inflate(R.layout.show_original_webview_image, container, false);
		progressText = (RoundProgressBar) v.findViewById(R.id.progerss_text);
		progressText.setSecondaryProgress(PROGRESS_MAX);

		thumb = (ImageView) v.findViewById(R.id.iv_thumb);
		// The cached thumbnail is displayed while the full image downloads; showImage hides it.
		mImageLoader.display(thumb, imageUrl);
		webView = (WebView) v.findViewById(R.id.web_view);
		webView.setOnTouchListener(this);
		webView.setBackgroundColor(getResources().getColor(R.color.transparent)); // 设置背景色 （webviewBackgroundColor）
		// JavaScript is needed for the onload and onresize scripts in the HTML that showImage
		// builds.
		webView.getSettings().setJavaScriptEnabled(true); // 可用JS
		// A wide viewport with overview mode fits the page to the screen width and allows free
		// zooming.
		webView.getSettings().setUseWideViewPort(true); // 设置此属性，可任意比例缩放
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true); // 设置出现缩放工具
		// setDisplayZoomControls only exists from API 11, so errors on older platforms are
		// swallowed and pinch zoom keeps working.
		try {
			webView.getSettings().setDisplayZoomControls(false);
		} catch (Throwable e) {
		}

		webView.setVerticalScrollBarEnabled(false); // 垂直不显示
		webView.setHorizontalScrollBarEnabled(false); // 水平不显示
		singleTapDetecture = new GestureDetector(getActivity(),
			new GestureListener());
		return v;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap, which is distinct from the first tap of a double tap, closes
			// the whole viewer.
			getActivity().finish();
			return super.onSingleTapConfirmed(e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts a download only when none exists or the previous one finished, so re-running this
		// callback does not start a second concurrent download.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			task = new ProgressImageTask();
			String url = imageUrl.replace("_100.jpg", ".jpg");
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
	}

	class ProgressImageTask extends AsyncTask<String, Integer, File> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each run starts from 0 percent with the bar hidden and the activity's save controls
			// disabled and dimmed.
			lastProgress = 0;
			progressText.setVisibility(View.GONE);
			ShowOriginalImageActivity activity = (ShowOriginalImageActivity) getActivity();
			if (activity != null && !activity.isFinishing()
					&& activity.saveBtn != null && activity.bottomBar != null) {
				activity.bottomBar.setEnabled(false);
				activity.saveBtn.getDrawable().setAlpha(128);
			}
		}

		@Override
		protected File doInBackground(String... param) {
			// Forwards each (read, total) pair through publishProgress to onProgressUpdate.
			DownloadProgressListener downloadProgress = new DownloadProgressListener() {
				@Override
				public void pushProgress(int read, int total) {
					publishProgress(read, total);
				}
			};
			return downloadImage(param[0], downloadProgress);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// The pair (-1, -1) is the failure signal that downloadImage sends on ConnectException
			// or IOException.
			if (values[0] == -1 && values[1] == -1) {
				Toast.makeText(getActivity(), R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Whole percent of bytes read, e.g. 30000 of 120000 gives 3000000 / 120000 = 25.
				int progress = (int) ((values[0] * 100) / values[1]);
				Log.d("ProgressUpdate", "onProgressUpdate read:" + values[0]
					* 100 + ", total:" + values[1] + ", progress:" + progress);
				// The first update reveals the bar, showing the value it had before this update.
				if (progressText.getVisibility() == View.GONE) {
					progressText.setText(String.valueOf(lastProgress));
					progressText.setVisibility(View.VISIBLE);
					progressText.startCartoom(3);
				}
				// The percentage only moves forward, so a repeated or smaller value is ignored.
				if (progress > lastProgress) {
					progressText.setText(String.valueOf(progress));
					lastProgress = progress;
				}
			}
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			// UI work is skipped once the activity is gone or finishing.
			if (getActivity() != null && getActivity().isFinishing() == false) {
				showImage(result);
				progressText.setVisibility(View.GONE);
				progressText.stopCartoom();
				lastProgress = 0;
				progressText.setText(String.valueOf(lastProgress));
			}
		}

	}

	private void showImage(File result) {
		// Failure falls back to the bundled asset and leaves render false.
		String datauri = "file:///android_asset/icon_load_failed.png";
		if (result != null && result.exists()) {
			datauri = "file://" + result.getAbsolutePath().replace("/mnt/sdcard/", "/sdcard/");
			render = true;
		} else {
			render = false;
		}
		// The script preloads the image into objImage to learn its real size before setting
		// gagImg. onResize then sets scale to the larger width divided by the smaller one and
		// gives hiddenBar a height of ceil(30 × scale) pixels, with an equal negative top margin.
		// For example, a real width of 1080 displayed at 540 gives scale 2, a 60px bar.
		final String html = "<html>\n"
				+ "<head>\n"
				+ "     <style>\n"
				+ "          html,body{background:transparent;margin:0;padding:0;}"
				+ "          *{-webkit-tap-highlight-color:rgba(0, 0, 0, 0);}\n"
				+ "     </style>\n"
				+ "     <script type=\"text/javascript\">\n"
				+ "     var imgUrl = \""
				+ datauri
				+ "\";"
				+ "     var objImage = new Image();\n"
				+ "     var realWidth = 0;\n"
				+ "     var realHeight = 0;\n"
				+ "\n"
				+ "     function onLoad() {\n"
				+ "          objImage.onload = function() {\n"
				+ "               realWidth = objImage.width;\n"
				+ "               realHeight = objImage.height;\n"
				+ "\n"
				+ "               document.gagImg.src = imgUrl;\n"
				+ "               onResize();\n" + "          }\n" + "          objImage.src = imgUrl;\n"
				+ "     }\n" + "\n" + "     function onResize() {\n" + "          var scale = 1;\n"
				+ "          var newWidth = document.gagImg.width;\n"
				+ "          if (realWidth > newWidth) {\n"
				+ "               scale = realWidth / newWidth;\n"
				+ "          } else {\n"
				+ "               scale = newWidth / realWidth;\n" + "          }\n" + "\n"
				+ "          hiddenHeight = Math.ceil(" + 30 + " * scale);\n"
				+ "          document.getElementById('hiddenBar').style.height = hiddenHeight + \"px\";\n"
				+ "          document.getElementById('hiddenBar').style.marginTop = -hiddenHeight + \"px\";\n"
				+ "     }\n" + "     </script>\n" + "</head>\n"
				+ "<body onload=\"onLoad()\" onresize=\"onResize()\" onclick=\"Android.toggleOverlayDisplay();\">\n"
				+ "     <table style=\"width: 100%;height:100%;\">\n"
				+ "          <tr style=\"width: 100%;\">\n"
				+ "               <td valign=\"middle\" align=\"center\" style=\"width: 100%;\">\n"
				+ "                    <div style=\"display:block\">\n"
				+ "                         <img name=\"gagImg\" src=\"\" width=\"100%\" style=\"\" />\n"
				+ "                    </div>\n"
				+ "                    <div id=\"hiddenBar\" style=\"position:absolute; width: 100%; background: transparent;\"></div>\n"
				+ "               </td>\n" + "          </tr>\n" + "     </table>\n" + "</body>\n"
				+ "</html>";
		// Posts the view changes to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// webView is null after onDestroy, so a page torn down before this runs loads
				// nothing.
				if (webView != null) {
					thumb.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					webView.loadDataWithBaseURL("file:///android_asset/", html,
						"text/html", "utf-8", null);
				}
				ShowOriginalImageActivity activity = (ShowOriginalImageActivity) getActivity();
				if (activity != null && activity.isFinishing() == false
						&& activity.saveBtn != null && activity.bottomBar != null) {
					// The save controls return to enabled and full alpha only after an image has
					// been shown.
					activity.bottomBar.setEnabled(true);
					activity.saveBtn.getDrawable().setAlpha(255);
				}
			}
		});
	}

	private ProgressImageTask task;

	/**
	 * Receives bytes read and total length; the pair (-1, -1) reports a failed download.
	 */
	public interface DownloadProgressListener {
		/**
		 * @param read
		 *            已完成
		 * @param total
		 *            文件总大小
		 */
		void pushProgress(int read, int total);
	}

	/**
	 * Returns null for an empty cache path. It returns an existing file at that path without
	 * downloading and without any progress reports. Otherwise it streams the URL into the path. On
	 * failure it deletes the partial file and returns the now-missing File, which showImage treats
	 * as a load failure.
	 */
	private File downloadImage(String url, DownloadProgressListener downloadProgress) {

		HttpURLConnection urlConnection = null;
		File dest = null;
		String filePath = getFilePathFromUrl(url);
		if (TextUtils.isEmpty(filePath)) {
			return dest;
		}
		dest = new File(filePath);

		if (dest == null || (dest != null && dest.exists())) {
			return dest;
		} else {
			// 此时从已查看图读取

			File cacheFile = new File(mImageLoader.getCacheImagePath(url));
			if (dest != null && cacheFile.exists()) {
				try {
					FileUtil.copy(cacheFile, dest);
					return dest;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Before Froyo this turns off HTTP keep-alive for the whole process.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}
			BufferedOutputStream dataOutput = null;
			try {
				URL url2 = new URL(url);
				urlConnection = (HttpURLConnection) url2.openConnection();
				// HttpURLConnection's getInputStream throws FileNotFoundException for HTTP error
				// responses such as 404; that case deletes the file without the network-error
				// toast.
				final InputStream in = new BufferedInputStream(
						urlConnection.getInputStream(), IO_BUFFER_SIZE);

				dataOutput = new BufferedOutputStream(
						new FileOutputStream(dest), IO_BUFFER_SIZE);
				// getContentLength returns -1 when the length is unknown; write then reports no
				// progress.
				write(dataOutput, in,
					String.valueOf(urlConnection.getContentLength()),
					downloadProgress);
				return dest;
			} catch (ConnectException connet) {
				// A connection failure both triggers the network-error toast and deletes the
				// partially written file.
				downloadProgress.pushProgress(-1, -1);
				deleteFileIfDownloadFailed(dest);
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
				deleteFileIfDownloadFailed(dest);
			} catch (final IOException e) {
				downloadProgress.pushProgress(-1, -1);
				deleteFileIfDownloadFailed(dest);
			} finally {
				// Both the connection and the output stream are released on every path; write
				// closes the input stream itself.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (dataOutput != null) {
					try {
						dataOutput.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return dest;
	}

	private void deleteFileIfDownloadFailed(File dest) {
		if (dest.exists()) {
			dest.delete();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A download still running when the page goes away is cancelled, so it reports no
		// progress or failure to a fragment that has lost its activity.
		if (task != null) {
			task.cancel(true);
		}
		// Blanking and stopping the page before dropping the reference ends any load. Afterwards,
		// showImage's runnable skips the WebView and getWebView returns null.
		webView.loadUrl("about:blank");
		webView.stopLoading();
		webView = null;
		deleteUnfinishedFile();
	}

	public String getFilePathFromUrl(String url) {
		// Returns null for an empty URL, which makes downloadImage return null at once.
		return TextUtils.isEmpty(url) ? null : mImageLoader.getCacheImagePath(url);
	}

	/**
	 * Copy the content of the input stream into the output stream, using a
	 * temporary 1024-byte buffer, and report progress to the listener about
	 * every percent of the content length.
	 * 
	 * @param out
	 *            The output stream to copy content to
	 * @param in
	 *            The input stream to copy content from
	 * @throws IOException
	 *             If any error occurs during the copy
	 */
	public static void write(OutputStream out, InputStream in,
			String contentLength, DownloadProgressListener downloadProgress)
			throws IOException {
		// A null input stream writes nothing; out is left for the caller to close.
		if (in == null) {
		} else {
			try {
				byte[] tmp = new byte[1024];

				// total / PROGRESS_MAX sets a progress step of about 1 percent; a length under 100
				// makes the step 0, so every read reports. An unknown length (-1) reports nothing.
				int total = Integer.parseInt(contentLength);
				int read = 0;
				int lastProgress = total / PROGRESS_MAX;
				int len;
				while ((len = in.read(tmp)) != -1) {
					read += len;
					out.write(tmp, 0, len);
					// With total 250000 the step is 2500 bytes: the first report comes once read
					// reaches 2500, the next at 5000, and so on, checked after each 1024-byte
					// read.
					if (total > 0 && read > 0 && read >= lastProgress) {
						lastProgress += total / PROGRESS_MAX;
						downloadProgress.pushProgress(read, total);
					}

				}
			} finally {
				// Only the input stream is closed here; the caller closes out.
				in.close();
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the WebView is fed to the detector that recognises single taps.
		return singleTapDetecture.onTouchEvent(event);
	}

	/**
	 * Null before onCreateView and after onDestroy; the activity hands this value to the pager.
	 */
	public WebView getWebView() {
		return webView;
	}

	private void deleteUnfinishedFile() {
		// Deletes the file when progress never reached 100 and nothing was rendered, e.g. a page
		// left at 40 percent.
		if (lastProgress < PROGRESS_MAX && !render) {
			String filePath = getFilePathFromUrl(imageUrl.replace("_100.jpg", ".jpg"));
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		}
	}
}
