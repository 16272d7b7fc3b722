/*
 * A serializable tag with id, name, type and optional child tags. subList stays null until set,
 * and as an ArrayList of TagModel it serializes with its parent.
 */
package com.welravan.suipai.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 帖子分类标签，带子标签列表；标签列表缓存在ACache中，选中的标签经Intent传给分类页。
 */
public class TagModel implements Serializable {

	private int id;
	private String name;
	private int type;
	private ArrayList<TagModel> subList;

	public TagModel(int id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<TagModel> getSubList() {
		return subList;
	}

	public void setSubList(ArrayList<TagModel> subList) {
		this.subList = subList;
	}

}
