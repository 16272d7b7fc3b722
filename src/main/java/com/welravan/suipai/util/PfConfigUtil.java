/*
 * Keeps one shared instance; every getInstance call replaces the static PF with a new PfUtil built
 * on the given context, so all callers see the latest one.
 */
package com.welravan.suipai.util;

import android.content.Context;

/**
 * 配置文件存储类，文件名为包名
 *
 */
public class PfConfigUtil {

    final static PfConfigUtil INSTANCE;
    static PfUtil PF;

    static {
        INSTANCE = new PfConfigUtil();
    }

    private PfConfigUtil() {

    }

    public static PfConfigUtil getInstance(Context cxt) {
        PF = new PfUtil(cxt, "com.welravan.suipai");
        return INSTANCE;
    }

}
