package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the ShareSDK social-sharing library, which no registry here serves. It holds only
 * the two calls IndexActivity makes and does nothing: sharing itself goes through Android's own
 * ACTION_SEND chooser (UiHelper.showShare).
 */
public class ShareSDK {

    /**
     * Empty here, whereas the real ShareSDK.initSDK initializes the SDK.
     */
    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}
