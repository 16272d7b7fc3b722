/*
 * Popup menu shown below an anchor view. Items are stacked in a vertical LinearLayout inside a
 * ScrollView, and the PopupWindow wraps that content. Callers add items and then call show.
 * onItemSelected highlights one item and resets its siblings to white.
 */
package com.welravan.suipai.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welravan.suipai.R;

/**
 * 在锚点View下方弹出的竖直菜单，菜单项是调用者加载的 popup_item 布局
 */
public class QuickAction {
    private static final int COLOR_BACKGROUND = 0xFFFFFFFF;
    private static final int COLOR_SELECTED = 0xFFCCE4F7;

    private View mAnchor;
    private LinearLayout mTrack;
    private PopupWindow mWindow;

    public QuickAction(View anchor) {
        mAnchor = anchor;
        mTrack = new LinearLayout(anchor.getContext());
        mTrack.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroller = new ScrollView(anchor.getContext());
        scroller.addView(mTrack);

        // Wrap-content sizing makes the popup as wide as its widest item.
        mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置背景后，点击外部或返回键可关闭菜单
        mWindow.setBackgroundDrawable(new ColorDrawable(COLOR_BACKGROUND));
        // Focusable so the back key reaches the popup and closes it.
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    /**
     * 添加菜单项
     */
    public void addItem(View item) {
        // MATCH_PARENT width makes every row span the popup, so a highlight fills the whole row.
        mTrack.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 添加菜单项，标题写入其中 id 为 item 的 TextView
     */
    public void addItem(View item, String title) {
        ((TextView) item.findViewById(R.id.item)).setText(title);
        addItem(item);
    }

    public void show() {
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    /**
     * 标记选中的菜单项，同一菜单中的其他项取消标记
     */
    public void onItemSelected(View item) {
        // The parent is the track when the item was added here; an item with no parent is
        // highlighted alone.
        ViewGroup parent = (ViewGroup) item.getParent();
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // Resets every child, the chosen item included, before marking the chosen one.
                child.setSelected(false);
                child.setBackgroundColor(COLOR_BACKGROUND);
            }
        }
        item.setSelected(true);
        item.setBackgroundColor(COLOR_SELECTED);
    }
}
