/*
 * Home screen sections, each a list of HuaItem except contact, which is a single item. Gson maps
 * the JSON object onto these fields directly.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * 网络请求公共对象
 */
public class HomeBean  extends ContentBean implements Serializable {
	
	/**
	 * A fixed id keeps serialized copies readable for as long as the value stays unchanged.
	 */
	private static final long serialVersionUID = 1L;
	public static final String SAVE_NAME = "HomeBean";
	
	public List<HuaItem> images;
	public List<HuaItem> classes;
	public List<HuaItem> hots;
	public List<HuaItem> cakes;
	public List<HuaItem> features;
	public List<HuaItem> recommend;
	public List<HuaItem> gifts;
	public HuaItem contact;
	public List<HuaItem> about;
	
	public static HomeBean getBean(String content){
		Gson gson = new Gson();
		HomeBean bean = null;
		try{
			// Parse errors are dropped without any log, and the method returns null.
			bean = gson.fromJson(content, HomeBean.class);
		}catch(Exception e){
		}
		return bean;
	}
}
