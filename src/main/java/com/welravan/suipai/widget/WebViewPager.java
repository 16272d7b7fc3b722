package com.welravan.suipai.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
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

    private WebView mCurrentPageWebView;

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A WebView zoomed in past the screen width can scroll sideways; then this pager and its
        // parents are asked not to intercept the rest of the gesture, so the drag pans the
        // picture. At the normal (overview) scale it can't, and the pager flips pages.
        if(mCurrentPageWebView != null && (ViewCompat.canScrollHorizontally(mCurrentPageWebView, 1)
                || ViewCompat.canScrollHorizontally(mCurrentPageWebView, -1))) { // 当前页WebView已放大
            Log.i("WebViewPager", "CustomViewPager - intrcepted: " + mCurrentPageWebView.getScale() * 100);
            requestDisallowInterceptTouchEvent(true); // 不拦截触屏事件
        } else {
            if(mCurrentPageWebView != null) {
                Log.i("WebViewPager", "CustomViewPager - not intrcepted: " + mCurrentPageWebView.getScale() * 100);
            }
            // With no WebView set, or one that is not zoomed in, interception is allowed again.
            requestDisallowInterceptTouchEvent(false); // 拦截触屏事件
        }
        return super.onInterceptTouchEvent(ev);
    }

    public WebView getCurrentPageWebView() {
        return mCurrentPageWebView;
    }

    public void setCurrentPageWebView(WebView currentPageWebView) {
        this.mCurrentPageWebView = currentPageWebView;
    }
}
