/*
 * Immutable pair of an image URL and a link. GalleryAdapter shows the image and opens the link on
 * tap.
 */
package com.welravan.suipai.model;

/**
 * 首页顶部轮播的专题：图片地址和点击打开的链接。
 */
public class SpecialTopicModel {

	private String image;
	private String link;

	public SpecialTopicModel(String image, String link) {
		this.image = image;
		this.link = link;
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

}
