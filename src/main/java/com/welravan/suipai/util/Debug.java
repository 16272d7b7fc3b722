/*
 * Log ignores its message, and the DEBUG flag is fixed at false.
 */
package com.welravan.suipai.util;

/**
 * debug输出类
 *
 */
public class Debug {

    final static boolean DEBUG = false;

    public static void Log(String msg) {
    }

}
