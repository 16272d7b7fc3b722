/*
 * Serializable holder of a user's id, name, avatar and session sign. The three-argument
 * constructor leaves sign null, so sign stays null until setSign is called.
 */
package com.welravan.suipai.model;

import java.io.Serializable;

/**
 * 用户信息：登录用户（缓存在ACache中）、点赞用户和黑名单用户。sign是登录返回的会话令牌。
 */
public class UserModel implements Serializable {

	private int userId;
	private String userName;
	private String avatar;
	private String sign;

	/**
	 * Leaves userId 0 and every string null; callers then fill the fields one by one through the
	 * setters.
	 */
	public UserModel() {
	}

	public UserModel(int userId, String userName, String avatar) {
		this.userId = userId;
		this.userName = userName;
		this.avatar = avatar;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

}
