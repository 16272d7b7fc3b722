/*
 * Plain data holder for one comment: the author's id, avatar and name, the text, and the creation
 * time as a string. It is filled by the full constructor or by the setters.
 */
package com.welravan.suipai.model;

/**
 * 评论：帖子列表里的最新评论和评论页的评论。
 */
public class CommentModel {

	private int userId;
	private String avatar;
	private String userName;
	private String content;
	private String createTime;

	/**
	 * Fields start as null or 0; createTime has no setter, so it stays null on this path.
	 */
	public CommentModel() {
	}

	public CommentModel(int userId, String avatar, String userName, String content, String createTime) {
		this.userId = userId;
		this.avatar = avatar;
		this.userName = userName;
		this.content = content;
		this.createTime = createTime;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

}
