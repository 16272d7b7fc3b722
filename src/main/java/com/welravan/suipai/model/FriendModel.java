/*
 * Holds one user for friend and user lists. It orders users by index section, then by user name,
 * so sorting a list groups it under "#" followed by A to Z.
 */
package com.welravan.suipai.model;

/**
 * 好友/用户列表项。firstChar是索引用的首字母（"#"或A-Z），排序时先按它在FriendAdapter的分区顺序，再按用户名。
 * 好友请求列表把请求留言放在pfxChar，请求时间放在time。
 */
public class FriendModel implements Comparable<FriendModel> {

	/** Section order of FriendAdapter: "#" first, then A to Z. */
	private static final String SECTIONS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private int uid;
	private String userName;
	private String avatar;
	private int sex;
	private String pfxChar;
	private boolean online;
	private int age;
	private String firstChar;
	private String time;

	public FriendModel() {
	}

	public FriendModel(int uid, String userName, String avatar, int sex, String pfxChar, boolean online, int age) {
		this.uid = uid;
		this.userName = userName;
		this.avatar = avatar;
		this.sex = sex;
		this.pfxChar = pfxChar;
		this.online = online;
		this.age = age;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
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

	public int getSex() {
		return sex;
	}

	public String getPfxChar() {
		return pfxChar;
	}

	public void setPfxChar(String pfxChar) {
		this.pfxChar = pfxChar;
	}

	public int getAge() {
		return age;
	}

	public String getFirstChar() {
		return firstChar;
	}

	public void setFirstChar(String firstChar) {
		this.firstChar = firstChar;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public int compareTo(FriendModel another) {
		// Example: firstChar "b" maps to section 2 and "#" to 0, so the difference is 2 and the
		// "b" user sorts after the "#" user.
		int diff = section(firstChar) - section(another.firstChar);
		if (diff != 0) {
			return diff;
		}
		// Within a section, names compare by String.compareTo, which is case-sensitive. Both
		// userName and firstChar must be set, or this throws NullPointerException.
		return userName.compareTo(another.userName);
	}

	/**
	 * Index of the first char in SECTIONS; anything else falls into section 0, as in FriendAdapter.
	 */
	private static int section(String c) {
		// indexOf also matches letter runs found inside SECTIONS, so "AB" gives 1. Anything not
		// found, such as a digit, falls into section 0 together with "#".
		int i = SECTIONS.indexOf(c.toUpperCase());
		return i < 0 ? 0 : i;
	}

}
