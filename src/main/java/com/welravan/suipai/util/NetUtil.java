package com.welravan.suipai.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static helpers for network state.
 */
public class NetUtil {
    private NetUtil() {
        /*
         * provide private constructor so as to prevent from creating instance
         * of this class
         */
    }

    /**
     * 判断网络是否可用
     * 
     * @return 网络可用返回true ,不可用返回false
     */
    public static boolean enable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, which is reported as unavailable.
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null) {
            return network.isAvailable();
        }
        return false;
    }
}
