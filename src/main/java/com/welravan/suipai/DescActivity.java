/*
 * Shows a four-image first-run guide in a ViewPager and, once the user swipes beyond the last
 * image, records that the guide has been seen and moves on to the login screen or the main screen.
 * The page listener keeps the selected index and the previous scroll state in fields, and only the
 * two together trigger the exit.
 */
package com.welravan.suipai;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.welravan.suipai.adapter.DescAdapter;
import com.welravan.suipai.config.Config;
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.util.Debug;
import com.welravan.suipai.util.IntentUtil;
import com.welravan.suipai.util.PfUtil;

import java.util.ArrayList;

/**
 * 描述界面
 */
public class DescActivity extends SuperActivity {

    private ViewPager mViewPager;
    private DescAdapter mAdapter;
    /**
     * Index last reported by onPageSelected; it starts at 0 because the pager opens on the first
     * image.
     */
    private int mIndex = 0;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
    private ArrayList<Integer> mImage = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_desc);

        mViewPager = (ViewPager) findViewById(R.id.view_pager_header);

        mImage.add(R.drawable.desc1);
        mImage.add(R.drawable.desc2);
        mImage.add(R.drawable.desc3);
        mImage.add(R.drawable.desc4);

        mAdapter = new DescAdapter(this, mImage);

        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Debug.Log("onPageSelected = " + position);
                mIndex = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only swiping past the last page finishes the guide: that drag has no page to
                // settle on, so the pager goes idle straight from dragging. Arriving on the last
                // page, or swiping back, settles first and keeps the user here.
                boolean pastLast = mScrollState == ViewPager.SCROLL_STATE_DRAGGING;
                mScrollState = state;
                // With four images the exit needs mIndex 3, which is 4 - 1. A swipe from page 2 to
                // page 3 passes through settling, so pastLast is false there and the guide stays
                // open.
                if (mIndex == mImage.size() - 1 && state == ViewPager.SCROLL_STATE_IDLE && pastLast) {
                    PfUtil pf = new PfUtil(DescActivity.this, "com.welravan.suipai");
                    // Cleared so that WelcomeActivity skips this guide on later launches.
                    pf.putBoolean(Config.FIRST_OPEN, false); // 存储首次打开标志状态

                    // mUserModel is the login copied from IApplication in SuperActivity.onCreate;
                    // null means no user is logged in.
                    if (mUserModel == null) {
                        IntentUtil.redirect(DescActivity.this, LoginActivity.class, true, null);
                    } else {
                        IntentUtil.redirect(DescActivity.this, IndexActivity.class, true, null);
                    }
                }
            }
        });
    }
}
