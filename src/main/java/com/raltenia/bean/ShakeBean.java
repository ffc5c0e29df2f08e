package com.raltenia.bean;

import java.io.Serializable;

/**
 * 摇一摇对象
 *
 * Plain Serializable holder; every field, result included, is kept as text.
 */
public class ShakeBean implements Serializable {
	
	public String result;
	
	public String img;
	
	public String description;
	
	public String token;
	
	public String gift;
	
	public String url;
}
