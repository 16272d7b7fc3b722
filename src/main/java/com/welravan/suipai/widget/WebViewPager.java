package com.welravan.suipai.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * ViewPager that lets a WebView on the current page keep the touch events it gets while zoomed in.
 * The caller must keep setCurrentPageWebView up to date on page changes.
 */
public class WebViewPager extends ViewPager {

    private WebView mCurrentPageWebView_;

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getScale() is a fraction, so for example 0.5 becomes 50 and counts as zoomed. In that
        // case parent views are asked not to intercept. The pager's own interception still goes
        // through super.
        if(mCurrentPageWebView_ != null && mCurrentPageWebView_.getScale() * 100 > 34) { // 当前页WebView缩放比例大于34%
            Log.i("WebViewPager", "CustomViewPager - intrcepted: " + (mCurrentPageWebView_.getScale() * 100 > 34));
            requestDisallowInterceptTouchEvent(true); // 不拦截触屏事件
        } else {
            if(mCurrentPageWebView_ != null) {
                Log.i("WebViewPager", "CustomViewPager - not intrcepted: " + mCurrentPageWebView_.getScale() * 100);
            }
            // With no WebView set, or a scale of 34% or less, parent interception is allowed
            // again.
            requestDisallowInterceptTouchEvent(false); // 拦截触屏事件
        }
        return super.onInterceptTouchEvent(ev);
    }

    public WebView getCurrentPageWebView() {
        return mCurrentPageWebView_;
    }

    public void setCurrentPageWebView(WebView currentPageWebView) {
        this.mCurrentPageWebView_ = currentPageWebView;
    }
}
