/*
 * Static file helpers: an extension parser that looks only at the text after the last slash, and
 * an 8 KB chunked stream copy that the file-to-file copy wraps, closing both files even when
 * copying throws.
 */
package com.welravan.suipai.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 文件名（或URL）的扩展名，带点，如".jpg"；没有扩展名时返回""
     */
    public static String getExtensionName(String name) {
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        // A trailing dot such as "file." yields "", while ".hidden" returns ".hidden" because the
        // dot at index 0 passes the check.
        if (dot > -1 && dot < fileName.length() - 1) {
            return fileName.substring(dot);
        }
        return "";
    }

    /**
     * 复制文件
     */
    public static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            // Opened inside the outer try so the input stream is still closed if creating the
            // output throws.
            OutputStream out = new FileOutputStream(to);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * 把输入流全部写入输出流（不关闭两者）
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8 * 1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
