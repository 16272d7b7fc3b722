/*
 * Dot indicator bound to a ViewPager. setViewPager installs this view as the pager's page-change
 * listener, which replaces any listener set earlier, then reads the current item and re-measures.
 * Measuring and drawing both use the adapter's count, with each dot two radii wide and a gap of
 * one radius. The current page is filled and the others are outlined, and only onPageSelected
 * changes that state.
 */
package com.welravan.suipai.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager的圆点指示器：每页一个圆点，当前页为实心点
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mRadius;
    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xFFFFFFFF);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(0xFFFFFFFF);
    }

    /**
     * 绑定ViewPager并跟随其翻页
     */
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // With no pager or adapter the count is 0, so onDraw draws nothing and the measured width
        // is just padding plus 2.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // 圆点之间留一个半径的间距
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * mRadius + 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // One diameter plus one gap between dot centers.
        float step = 3 * mRadius;
        float total = count * 2 * mRadius + (count - 1) * mRadius;
        // Centers the row in the padded width, e.g. width 100, no padding and total 64 give left
        // 18.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + mRadius + i * step;
            // Filled only for mCurrentPage; a position outside 0..count-1 leaves every dot
            // outlined.
            canvas.drawCircle(cx, cy, mRadius - 1, i == mCurrentPage ? mFillPaint : mStrokePaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only redraws; a change in page count affects the size only after another layout, such as
        // a new setViewPager call.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
