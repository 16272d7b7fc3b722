/*
 * Collects the text and file parameters for one API call and serialises them in one of two ways.
 * getParamString joins the text pairs as a URL-encoded form. writeMultipart writes every text
 * part, then every file part, between boundary lines. Text keys keep insertion order and a
 * repeated key replaces its value. addFileBySingleKey lets file keys repeat, while put replaces
 * all earlier files with that key.
 */
package com.welravan.suipai.framework.http;

import com.welravan.suipai.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求参数：文本参数和文件参数；有文件时按multipart/form-data发送，否则按表单编码发送。
 */
public class RequestParams {

    private Map<String, String> mParams = new LinkedHashMap<String, String>();
    /** Pairs of key and file; a key may repeat ("pic[]"). */
    private List<Object[]> mFiles = new ArrayList<Object[]>();

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, int value) {
        mParams.put(key, String.valueOf(value));
    }

    /**
     * 文件参数，替换同名的文件
     */
    public void put(String key, File file) throws FileNotFoundException {
        // Checking first means a null, missing or non-regular file throws before any existing
        // entry is removed.
        checkFile(file);
        for (Iterator<Object[]> it = mFiles.iterator(); it.hasNext();) {
            // Removing through the iterator allows deleting while looping, and every entry with
            // this key goes, not just the first.
            if (it.next()[0].equals(key)) {
                it.remove();
            }
        }
        mFiles.add(new Object[] { key, file });
    }

    /**
     * 同一个键添加多个文件，如"pic[]"
     */
    public void addFileBySingleKey(String key, File file) throws FileNotFoundException {
        checkFile(file);
        mFiles.add(new Object[] { key, file });
    }

    private static void checkFile(File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
    }

    public boolean hasFiles() {
        return !mFiles.isEmpty();
    }

    /**
     * 表单编码（application/x-www-form-urlencoded）的参数串
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                // An ampersand goes before each pair except the first. For example, a=1 then b="x
                // y" gives a=1&b=x+y.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value is sent as an empty string rather than the text null.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * 写出multipart/form-data请求体
     */
    public void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + (e.getValue() == null ? "" : e.getValue()) + "\r\n");
        }
        for (Object[] f : mFiles) {
            File file = (File) f[1];
            // File parts carry the file's own name and a generic binary type, and their content is
            // streamed straight from disk into out.
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            InputStream in = new FileInputStream(file);
            try {
                FileUtil.copy(in, out);
            } finally {
                in.close();
            }
            write(out, "\r\n");
        }
        // The closing boundary has two trailing dashes and ends the body after the last part.
        write(out, "--" + boundary + "--\r\n");
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }
}
