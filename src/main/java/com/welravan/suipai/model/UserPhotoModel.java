/*
 * Immutable, serializable pair of a photo id and its url, both set only by the constructor.
 */
package com.welravan.suipai.model;

import java.io.Serializable;

/**
 * 用户相册里的一张照片。url为"add_tag"的是相册末尾的"添加"占位格。
 */
public class UserPhotoModel implements Serializable {

	private int id;
	private String url;

	public UserPhotoModel(int id, String url) {
		this.id = id;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

}
