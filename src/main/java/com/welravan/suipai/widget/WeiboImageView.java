/*
 * Lays out a list of image URLs as square thumbnails, three per row, and each one opens the full
 * list at its own index when tapped. inflate clears old children and then delegates to
 * inflateMultiView. Up to three images sit in a single horizontal row on this view; more are split
 * into horizontal rows stacked vertically. Every image is loaded through the passed ImageLoader
 * with a placeholder.
 */
package com.welravan.suipai.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welravan.suipai.R;
import com.welravan.suipai.framework.imageloader.ImageLoader;
import com.welravan.suipai.ui.common.ShowOriginalImageActivity;

import java.util.ArrayList;

public class WeiboImageView extends LinearLayout {
    public WeiboImageView(Context context) {
        super(context);
    }

    public WeiboImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public WeiboImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void inflate(ImageLoader imageLoader,
                        final ArrayList<String> images) {
        try {
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or empty list leaves the view with no children.
        if (images != null && images.size() > 0) {
            inflateMultiView(imageLoader, images);
        }
    }

    private void inflateMultiView(ImageLoader imageLoader,
                                  final ArrayList<String> images) {
        int width = getResources().getDimensionPixelSize(
                R.dimen.image_threshold);
        // Thumbnails are square, with both sides taken from image_threshold.
        int height = width;
        int spacing = getResources().getDimensionPixelSize(
                R.dimen.image_spacing);

        if (images.size() <= 3) { // 一行放三张图
            setOrientation(LinearLayout.HORIZONTAL);
        } else { // 要放多行
            setOrientation(LinearLayout.VERTICAL);
        }

        LinearLayout linearLayout = null;

        for (int i = 0, imagesSize = images.size(); i < imagesSize; i++) {
            View child = LayoutInflater.from(getContext()).inflate(
                    R.layout.weibo_image_view, null);
            ImageView image = (ImageView) child.findViewById(R.id.iv_img);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The id is set to the index, so the click handler reads it as the position to open.
            child.setId(i);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(),
                            ShowOriginalImageActivity.class);
                    intent.putStringArrayListExtra("urls", images);
                    intent.putExtra("position", v.getId());
                    getContext().startActivity(intent);
                }
            });
            LayoutParams params = new LayoutParams(width, height);

            params.setMargins(spacing, spacing, spacing, spacing);

            if (images.size() <= 3) { // 一行就放3张图
                addView(child, params);
            } else { // 多行，每行放3张图
                // Example: with 7 images, rows start at i = 0, 3 and 6, giving rows of 3, 3 and 1.
                // Index 0 always creates a row, so linearLayout is set before it is used.
                if (i % 3 == 0) { // 每行第一个
                    linearLayout = new LinearLayout(getContext());
                    LayoutParams temp = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    addView(linearLayout, temp);
                }
                linearLayout.addView(child, params);
            }

            // Loading starts after the child is attached, and icon_load shows until the image
            // arrives.
            imageLoader.displayImage(images.get(i), image, R.drawable.icon_load);
        }
    }
}
