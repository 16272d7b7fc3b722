/*
 * Immutable chat message built once by its constructor. The getters expose the sender's id and
 * avatar, the message text, and the creation time string.
 */
package com.welravan.suipai.model;

/**
 * 一条聊天消息：发送方、接收方、内容和时间。
 */
public class UserChatMessageModel {

	private int fromUserId;
	private int toUserId;
	private String fromUserName;
	private String toUserName;
	private String fromAvatar;
	private String toAvatar;
	private String message;
	/**
	 * createTime is kept as the string given and is never parsed into a date here.
	 */
	private String createTime;

	public UserChatMessageModel(int fromUserId, int toUserId, String fromUserName, String toUserName,
			String fromAvatar, String toAvatar, String message, String createTime) {
		this.fromUserId = fromUserId;
		this.toUserId = toUserId;
		this.fromUserName = fromUserName;
		this.toUserName = toUserName;
		this.fromAvatar = fromAvatar;
		this.toAvatar = toAvatar;
		this.message = message;
		this.createTime = createTime;
	}

	public int getFromUserId() {
		return fromUserId;
	}

	public String getFromAvatar() {
		return fromAvatar;
	}

	public String getMessage() {
		return message;
	}

	public String getCreateTime() {
		return createTime;
	}

}
