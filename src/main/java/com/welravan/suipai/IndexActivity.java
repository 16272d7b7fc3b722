/*
 * Builds the main screen with five tabs, each hosting its own activity, and picks the starting tab
 * from the launching intent. On creation it also starts the share SDK and the message service. On
 * destroy it stops the SDK and resets the application's static started flag.
 */
package com.welravan.suipai;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.welravan.suipai.service.MessageService;
import com.welravan.suipai.ui.home.CategoryRequestActivity;
import com.welravan.suipai.ui.home.HomeActivity;
import com.welravan.suipai.ui.setting.SettingActivity;
import com.welravan.suipai.ui.social.FriendActivity;
import com.welravan.suipai.ui.square.SquareActivity;

/**
 * 主界面
 */
public class IndexActivity extends TabActivity {
    private LayoutInflater mInflater;
    TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // IndexActivity extends TabActivity rather than SuperActivity, so it repeats the portrait
        // and no-title setup here. The window feature must be requested before setContentView adds
        // content.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        this.setContentView(R.layout.activity_index);

        ShareSDK.initSDK(this); // 初始化第三方分享

        mTabHost = getTabHost();
        mInflater = LayoutInflater.from(this);

        // 司机配对
        mTabHost.addTab(mTabHost
                .newTabSpec("pai")
                .setIndicator(
                        createIndicatorView(R.string.tab_menu_home,
                                R.drawable.tab_menu_icon_home))
                .setContent(new Intent(this, HomeActivity.class)));

        // 精品推荐（司机朋友圈）
        Bundle picParam = new Bundle();
        // These two extras are the only difference between this tab's intent and a plain launch of
        // CategoryRequestActivity.
        picParam.putInt("friend", 1); // 是否是朋友圈
        picParam.putInt("top", 1); // 是否是置顶类型

        Intent picIntent = new Intent();
        picIntent.setClass(this, CategoryRequestActivity.class);
        picIntent.putExtras(picParam);

        mTabHost.addTab(mTabHost
                .newTabSpec("pic")
                .setIndicator(
                        createIndicatorView(R.string.tab_menu_friend_circle,
                                R.drawable.tab_menu_icon_friend_circle))
                .setContent(picIntent));

        // 好友列表
        mTabHost.addTab(mTabHost
                .newTabSpec("friend")
                .setIndicator(
                        createIndicatorView(R.string.tab_menu_friend,
                                R.drawable.tab_menu_icon_friend))
                .setContent(new Intent(this, FriendActivity.class)));

        // 旅行广场（司机广场）
        mTabHost.addTab(mTabHost
                .newTabSpec("square")
                .setIndicator(
                        createIndicatorView(R.string.tab_menu_square,
                                R.drawable.tab_menu_icon_square))
                .setContent(new Intent(this, SquareActivity.class)));

        // 设置
        mTabHost.addTab(mTabHost
                .newTabSpec("setting")
                .setIndicator(
                        createIndicatorView(R.string.tab_menu_setting,
                                R.drawable.tab_menu_icon_setting))
                .setContent(new Intent(this, SettingActivity.class)));

        // Tabs are indexed in the order they were added: 0 pai, 1 pic, 2 friend, 3 square, 4
        // setting. An intent without the extra opens tab 0, and "tab" set to 4 opens the settings
        // tab.
        int currentTab = getIntent().getIntExtra("tab", 0); // 需要显示的tab
        mTabHost.setCurrentTab(currentTab);

        // Runs on every creation of this screen. Calling startService while the service is already
        // running delivers another start command rather than creating a second instance.
        this.startService(new Intent(this, MessageService.class)); // 启动消息服务
    }

    /**
     * 自定义TabIndicator
     * 
     * @param id
     * @param resId
     * @return
     */
    private View createIndicatorView(int id, int resId) {
        // Inflated with a null parent because the TabHost attaches the returned view as the tab's
        // indicator.
        View view = mInflater.inflate(R.layout.include_tab_indicator, null);
        ImageView iconIv = (ImageView) view.findViewById(R.id.iv_icon);
        TextView menuTv = (TextView) view.findViewById(R.id.tv_menu);
        iconIv.setBackgroundResource(resId);
        // id is a string resource passed to setText, and resId is a drawable set as the icon's
        // background, not as its image source.
        menuTv.setText(id);
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Pairs with the initSDK call in onCreate.
        ShareSDK.stopSDK(this);
        IApplication.setStart(false); // 记录应用退出，恢复默认值
    }
}
