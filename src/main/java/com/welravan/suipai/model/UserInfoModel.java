/*
 * Serializable value object for one user's profile page. The constructor fills all fifteen fields
 * at once. Only sex, age, sign, avatar and markName have setters, so only these can change after
 * the object is built.
 */
package com.welravan.suipai.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户资料页的资料。sex是文字（"男"/"女"），sign是个性签名（不是会话令牌），isFriend为0/1，
 * markName是当前用户给他的备注；经Intent传给资料编辑页。
 */
public class UserInfoModel implements Serializable {

	private int uid;
	private String userName;
	private String sex;
	private int age;
	private String sign;
	private String profession;
	private String interests;
	private String pfxChar;
	private String avatar;
	/**
	 * Stored as the caller's list, not copied. Serializing this object also serializes every
	 * UserPhotoModel in it, which is why that class is Serializable too.
	 */
	private ArrayList<UserPhotoModel> photoList;
	private String markName;
	private String address;
	private String school;
	private String other;
	private int isFriend;

	/**
	 * Stores each argument as given, with no null checks; empty or null strings stay as they are.
	 */
	public UserInfoModel(int uid, String userName, String sex, int age, String sign, String profession,
			String interests, String pfxChar, String avatar, ArrayList<UserPhotoModel> photoList, String markName,
			String address, String school, String other, int isFriend) {
		this.uid = uid;
		this.userName = userName;
		this.sex = sex;
		this.age = age;
		this.sign = sign;
		this.profession = profession;
		this.interests = interests;
		this.pfxChar = pfxChar;
		this.avatar = avatar;
		this.photoList = photoList;
		this.markName = markName;
		this.address = address;
		this.school = school;
		this.other = other;
		this.isFriend = isFriend;
	}

	public int getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getProfession() {
		return profession;
	}

	public String getInterests() {
		return interests;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMarkName() {
		return markName;
	}

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	public String getAddress() {
		return address;
	}

	public String getSchool() {
		return school;
	}

	public String getOther() {
		return other;
	}

	public int getIsFriend() {
		return isFriend;
	}

}
