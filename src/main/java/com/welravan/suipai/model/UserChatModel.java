/*
 * One conversation row that travels between screens through an Intent as Serializable; every field
 * is a primitive or a String. Only flag and chatId can change after construction, through their
 * setters, and the other fields stay as given.
 */
package com.welravan.suipai.model;

import java.io.Serializable;

/**
 * 会话列表项：对方用户、未读标志（flag）、会话id（-1为尚无会话）、最后一条消息及时间；经Intent传给聊天页。
 */
public class UserChatModel implements Serializable {

	private int userId;
	private String userName;
	private String avatar;
	private boolean flag;
	private int chatId;
	private String message;
	private String lastTime;

	public UserChatModel(int userId, String userName, String avatar, boolean flag, int chatId, String message,
			String lastTime) {
		this.userId = userId;
		this.userName = userName;
		this.avatar = avatar;
		this.flag = flag;
		this.chatId = chatId;
		this.message = message;
		this.lastTime = lastTime;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public int getChatId() {
		return chatId;
	}

	public void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public String getMessage() {
		return message;
	}

	public String getLastTime() {
		return lastTime;
	}

}
