/*
 * Draws a ring whose sweep shows progress out of 100, a quarter-circle arc that turns while
 * spinning, and centered text followed by %. startCartoom posts a Runnable that reposts itself
 * every 16 ms and moves the arc by speed degrees each time. The chain stops once stopCartoom
 * clears the flag and removes any pending run.
 */
package com.welravan.suipai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形下载进度：底环（secondary progress，满值100为整圈）、转动的圆弧和中间的百分比文字
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;

    private Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mOval = new RectF();

    private int mSecondaryProgress = 0;
    private String mText = "";
    private int mStartAngle = 0;
    private int mSpeed = 0;
    private boolean mRunning = false;

    private Runnable mSpin = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                // Keeps the angle below 360 for a positive speed, e.g. 350 + 20 gives 10.
                mStartAngle = (mStartAngle + mSpeed) % 360;
                invalidate();
                // A 16 ms delay gives roughly 60 frames per second.
                postDelayed(this, 16);
            }
        }
    };

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(4 * density);
        mTrackPaint.setColor(0x66FFFFFF);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(4 * density);
        mArcPaint.setColor(0xFFFFFFFF);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSecondaryProgress(int progress) {
        mSecondaryProgress = progress;
        invalidate();
    }

    /**
     * 设置显示的百分比数字
     */
    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /**
     * 开始转动圆弧，speed 为每帧转过的角度
     */
    public void startCartoom(int speed) {
        mSpeed = speed;
        // A second call while running only changes the speed; the guard stops a second Runnable
        // chain from starting and doubling the rate.
        if (!mRunning) {
            mRunning = true;
            post(mSpin);
        }
    }

    public void stopCartoom() {
        mRunning = false;
        // Clearing the flag stops a run that is already executing from reposting, and
        // removeCallbacks drops one still queued.
        removeCallbacks(mSpin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mTrackPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Keeps one stroke width inside the smaller half-side so the ring is not clipped; e.g.
        // 100x80 px at density 2 gives stroke 8 and radius 40 - 8 = 32.
        float radius = Math.min(cx, cy) - stroke;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Starts at -90, the top, and sweeps clockwise; progress 25 gives 90 degrees and 100 a
        // full circle.
        canvas.drawArc(mOval, -90, 360f * mSecondaryProgress / MAX, false, mTrackPaint);
        canvas.drawArc(mOval, mStartAngle, 90, false, mArcPaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text is vertically centered on cy.
        float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // With the default empty text, only "%" is shown.
        canvas.drawText(mText + "%", cx, textY, mTextPaint);
    }
}
