/*
 * Fetches a splash image sized for the device and stores it for later launches. The constructor
 * does the work. If the network is available, it maps the screen size to a type code and posts it
 * to ApiIndex.screen. The reply gives an image URL and start and end values. A background thread
 * then downloads the image at the screen size and saves it as a JPEG under the download path. Only
 * after the image is saved are the URL, start, end and a show flag written to preferences.
 */
package com.welravan.suipai.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.welravan.suipai.config.Config;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.http.ApiHttpRequest;
import com.welravan.suipai.http.ApiRequestHandler;
import com.welravan.suipai.util.DeviceInfoUtil;
import com.welravan.suipai.util.ImageUtil;
import com.welravan.suipai.util.Md5Util;
import com.welravan.suipai.util.NetUtil;
import com.welravan.suipai.util.PfUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSplishImageTask {
	
	private Context mContext;
	/**
	 * Type code from 1 to 6 sent to the server. It stays 0 when offline, but no request is sent in
	 * that case.
	 */
	private int mScreenSize;
	PfUtil mPf;
	
	public GetSplishImageTask(Context context){
		mContext = context;
		mPf = new PfUtil(context, "com.welravan.suipai");
		// The context is cast to Activity, so passing any other Context throws ClassCastException.
		final int[] size = DeviceInfoUtil.getScreenSize((Activity)context);

		final boolean netStatus = NetUtil.enable(context);

		if(netStatus){ 
			// Both values must match exactly. For example, 480 and 800 gives 3, while 1080 and
			// 1920 matches no branch and falls to the default.
			if(size[0] == 240 && size[1] == 320){
				mScreenSize = 1;
			}else if(size[0] == 320 && size[1] == 480){
				mScreenSize = 2;
			}else if(size[0] == 480 && size[1] == 800){
				mScreenSize = 3;
			}else if(size[0] == 480 && size[1] == 854){
				mScreenSize = 4;
			}else if(size[0] == 640 && size[1] == 960){
				mScreenSize = 5;
			}else if(size[0] == 720 && size[1] == 1280){
				mScreenSize = 6;
			}else{
				// Unlisted sizes share code 4 with 480 by 854.
				mScreenSize = 4;
			}

			run(size);
		}
	}
	
	private void run(final int[] size){
		String url = "ApiIndex.screen";
		RequestParams params = new RequestParams();
		params.put("type", mScreenSize);
		ApiHttpRequest.requestApiByPost(url, params, new ApiRequestHandler(mContext){

			@Override
			public void handlerSuccess(JSONObject result) {
				try {
					// Each of the three keys is required; a missing one throws JSONException, and
					// then nothing is downloaded and preferences are left unchanged.
					final String image = result.getString("Image");
					final int start = result.getInt("Start");
					final int end = result.getInt("End");
					// The download and the file write run on a separate thread, so the response
					// callback returns at once.
					new Thread(){
						public void run(){
							try {
								Bitmap bitmap = ImageUtil.downloadImage(image, size[0], size[1]);
								//保存下载好的图片
								String savefile = getScreenImageCachePath(image);
								// A null bitmap, or an IOException while saving, skips the
								// preference writes, so the values from an earlier download stay
								// in place.
								if(bitmap != null){
									ImageUtil.saveImage2SDcard(savefile, bitmap, "jpg");
									
									mPf.putBoolean("screen_show", true);
									mPf.putString("screen_image", image);
									mPf.putInt("screen_start", start);
									mPf.putInt("screen_end", end);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 返回新图片缓存路径
	 * @param url
	 * @return
	 */
	public static String getScreenImageCachePath(String url){
		// The directory is created on demand; the result of mkdirs is not checked.
		String path = Config.DOWNLOAD_PATH;
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		// No separator is added between path and name. The name is the MD5 of the URL, so the same
		// URL always maps to the same file.
		return path + Md5Util.MD5Encode(url);
	}

}
