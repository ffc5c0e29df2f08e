/*
 * A second-level category page: an optional banner with a show flag, then groups that each have a
 * name and a list of sub-category items with icons.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * 二级目录实体
 *
 *
 */
public class SubClassBean extends ContentBean implements Serializable{

	public static final String SAVE_NAME = "SubClassBean";
	
	public Banner banner;
	
	public List<ClassItem> classes;
	
	public static SubClassBean getBean(String content){
		Gson gson = new Gson();
		SubClassBean bean = null;
		try{
			// Errors are printed, and the result stays null.
			bean = gson.fromJson(content, SubClassBean.class);
		}catch(Exception e){
			e.printStackTrace();
			e.printStackTrace();
		}
		return bean;
	}
	
	
	public static class ClassItem implements Serializable{
		public String name;
		public List<SubClassItem> sub_classes;
	}
	
	/**
	 * Adds two icon URLs to the shared HuaItem fields.
	 */
	public static class SubClassItem extends HuaItem implements Serializable{
		public String icon;
		public String small_icon;
	}
	
	public static class Banner extends HuaItem implements Serializable{
		/**
		 * 是否显示
		 */
		public boolean show;
	}
}
