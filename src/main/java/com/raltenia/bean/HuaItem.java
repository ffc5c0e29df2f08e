package com.raltenia.bean;

import java.io.Serializable;

/**
 * 基本条目对象
 *
 * Shared base for list entries; id stays 0 when absent.
 */
public class HuaItem implements Serializable {
	public String image;
	public String href;
	public String type;
	public String name;
	public int id;
	public String price;
}
