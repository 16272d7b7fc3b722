/*
 * Holds app-wide static settings read by other classes: the first-open preference key, the screen
 * size, the download folder under the storage root, and the API base URL.
 */
package com.welravan.suipai.config;

import com.welravan.suipai.util.SDcardUtil;

/**
 * 全局配置：偏好设置键、屏幕尺寸、下载目录和API服务器地址
 */
public class Config {

    /** 是否首次打开（PfUtil中的键） */
    public static final String FIRST_OPEN = "first_open";

    /** 屏幕宽高（像素），由WelcomeActivity设置 */
    public static int screenWidth;
    public static int screenHeight;

    /** 下载文件（启动图）保存目录，以"/"结尾 */
    public static final String DOWNLOAD_PATH = SDcardUtil.getRoot().getPath() + "/suipai/download/";

    /**
     * API地址，请求的URL为 API_URL + 方法名；默认指向本机的API服务器，测试可改为其服务器的端口。
     */
    public static String API_URL = "http://127.0.0.1:8866/api.php?method=";

}
