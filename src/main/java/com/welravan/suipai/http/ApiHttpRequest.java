/*
 * Runs each API call on a new thread. execute opens a connection to the configured base URL plus
 * the method name, writes a POST body when asked, and reads the whole reply as UTF-8 text. Any
 * exception, including a non-200 status, goes to the handler's sendFailure; otherwise the body
 * goes to sendResponse. The handler moves both onto the main thread.
 */
package com.welravan.suipai.http;

import com.welravan.suipai.config.Config;
import com.welravan.suipai.framework.http.RequestParams;
import com.welravan.suipai.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * API请求：在后台线程请求 Config.API_URL + 方法名，结果交给ApiRequestHandler在主线程回调。
 */
public class ApiHttpRequest {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * GET请求
     */
    public static void requestApiByGet(String method, ApiRequestHandler handler) {
        // GET passes null params; execute reads params only in the POST branch.
        request(Method.GET, method, null, handler);
    }

    /**
     * POST请求：有文件时为multipart/form-data，否则为表单编码
     */
    public static void requestApiByPost(String method, RequestParams params, ApiRequestHandler handler) {
        // params must not be null, because the POST branch calls hasFiles on it.
        request(Method.POST, method, params, handler);
    }

    private static void request(final Method httpMethod, String method, final RequestParams params,
            final ApiRequestHandler handler) {
        // The method name is appended as given, without URL encoding.
        final String url = Config.API_URL + method;
        new Thread() {
            @Override
            public void run() {
                String body;
                try {
                    body = execute(httpMethod, url, params);
                } catch (Exception e) {
                    handler.sendFailure(e);
                    return;
                }
                handler.sendResponse(body);
            }
        }.start();
    }

    private static String execute(Method httpMethod, String url, RequestParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            switch (httpMethod) {
            case GET:
                conn.setRequestMethod("GET");
                break;
            case POST:
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                byte[] form;
                if (params.hasFiles()) {
                    // The boundary takes the current time in milliseconds, so it varies between
                    // requests.
                    String boundary = "----suipai" + System.currentTimeMillis();
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // The body is built in memory first so its exact length is known for
                    // fixed-length streaming.
                    ByteArrayOutputStream multipart = new ByteArrayOutputStream();
                    params.writeMultipart(multipart, boundary);
                    form = multipart.toByteArray();
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    form = params.getParamString().getBytes("UTF-8");
                }
                conn.setFixedLengthStreamingMode(form.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(form);
                } finally {
                    out.close();
                }
                break;
            }
            int code = conn.getResponseCode();
            // Any status other than 200 becomes an IOException and so reaches the handler's
            // failure callback.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                FileUtil.copy(in, body);
            } finally {
                in.close();
            }
            return body.toString("UTF-8");
        } finally {
            // disconnect runs in every case: after the body is read, and when any step throws.
            conn.disconnect();
        }
    }
}
