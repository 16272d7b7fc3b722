package com.welravan.suipai.adapter;

/**
 * 列表行视图持有者的标记接口，由 SuperAdapter.findViews 返回并保存在行视图的 tag 中
 */
public interface ViewHolder {
}
