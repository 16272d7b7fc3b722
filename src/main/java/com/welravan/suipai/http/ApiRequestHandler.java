/*
 * Turns a raw API reply or a thrown error into callbacks on the main thread. sendResponse parses
 * the JSON and branches on errorcode; sendFailure routes through onFailure. Subclasses override
 * the empty hooks. onFinish runs in a finally, so it follows success, failure, or an exception
 * thrown by a hook.
 */
package com.welravan.suipai.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welravan.suipai.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API请求回调，全部在主线程执行：errorcode为0时handlerSuccess，否则handlerFailure(errorcode, errormsg)；
 * 网络、HTTP或解析失败时onFailure，再转为handlerFailure(-1, ...)；最后总是onFinish。
 */
public class ApiRequestHandler {

    protected Context mContext;
    /**
     * Bound to the main looper, so the send methods can be called from any thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ApiRequestHandler() {
    }

    public ApiRequestHandler(Context context) {
        mContext = context;
    }

    /**
     * 请求成功（errorcode为0），result为整个返回的JSON
     */
    public void handlerSuccess(JSONObject result) {
    }

    /**
     * 请求失败；code为-1表示网络错误。这里不显示任何提示，由调用者处理
     */
    public void handlerFailure(int code, String msg) {
    }

    /**
     * 网络、HTTP或解析错误；有Context时提示文字为R.string.net_error（列表的空视图直接显示它）
     */
    public void onFailure(Throwable error, String content) {
        // Without a Context the message is the raw content, either the error's toString or the
        // unparsed reply body.
        handlerFailure(-1, mContext != null ? mContext.getString(R.string.net_error) : content);
    }

    /**
     * 请求结束，成功或失败之后调用
     */
    public void onFinish() {
    }

    /**
     * Called on the request thread with the reply body; the callbacks run on the main thread.
     */
    void sendResponse(final String body) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result;
                    int code;
                    try {
                        result = new JSONObject(body);
                        // A reply that is not JSON or lacks an integer errorcode is treated like a
                        // network error and ends as code -1.
                        code = result.getInt("errorcode");
                    } catch (JSONException e) {
                        onFailure(e, body);
                        return;
                    }
                    if (code == 0) {
                        handlerSuccess(result);
                    } else {
                        // optString gives an empty string when errormsg is missing.
                        handlerFailure(code, result.optString("errormsg"));
                    }
                } finally {
                    onFinish();
                }
            }
        });
    }

    /**
     * Called on the request thread when the request failed.
     */
    void sendFailure(final Throwable error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onFailure(error, error.toString());
                } finally {
                    onFinish();
                }
            }
        });
    }
}
