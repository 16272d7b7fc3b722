/*
 * Data holder for one post: text, title, picture URLs, author, like count and state, recent
 * comments, and the users who liked it. Only id, userName, diggCount and digg have setters, so
 * every other field is fixed once the full constructor runs.
 */
package com.welravan.suipai.model;

import java.util.ArrayList;

/**
 * 帖子：内容、图片、发帖人、点赞（digg）和最新评论。id为-1的是只显示提示文字（放在userName）的占位项。
 */
public class TopicModel {

	private int id;
	private String createTime;
	private int online;
	private ArrayList<String> pics;
	private String avatar;
	private String userName;
	private String content;
	private String title;
	private int uid;
	private int diggCount;
	/**
	 * setDigg does not change diggCount; the two are updated separately.
	 */
	private boolean digg;
	private ArrayList<CommentModel> commentList;
	private ArrayList<UserModel> diggUser;

	/**
	 * This constructor suits the placeholder row: set id to -1 and userName to the prompt text,
	 * while the lists stay null.
	 */
	public TopicModel() {
	}

	public TopicModel(int id, String createTime, int online, ArrayList<String> pics, String avatar, String userName,
			String content, String title, int uid, int diggCount, boolean digg, ArrayList<CommentModel> commentList,
			ArrayList<UserModel> diggUser) {
		this.id = id;
		this.createTime = createTime;
		this.online = online;
		this.pics = pics;
		this.avatar = avatar;
		this.userName = userName;
		this.content = content;
		this.title = title;
		this.uid = uid;
		this.diggCount = diggCount;
		this.digg = digg;
		this.commentList = commentList;
		this.diggUser = diggUser;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public String getAvatar() {
		return avatar;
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

	public int getUid() {
		return uid;
	}

	public int getDiggCount() {
		return diggCount;
	}

	public void setDiggCount(int diggCount) {
		this.diggCount = diggCount;
	}

	public boolean isDigg() {
		return digg;
	}

	public void setDigg(boolean digg) {
		this.digg = digg;
	}

	public ArrayList<CommentModel> getCommentList() {
		return commentList;
	}

	public ArrayList<UserModel> getDiggUser() {
		return diggUser;
	}

}
