/*
 * Discovery content. A top-level JSON array is wrapped as {"finds": …}, and each FindItems group
 * holds a list of FindItem entries, the type MineMenuAdapter displays.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 发现对对象
 *
 *
 */
public class FindBean extends ContentBean implements Serializable {
	
	public static final String SAVE_NAME = "FindBean";
	
	/**
	 * The initializer leaves an empty list rather than null when the key is absent.
	 */
	public List<FindItems> finds = new ArrayList<FindBean.FindItems>();
	
	public static class FindItems extends HuaItem{
		public List<FindItem> list = new ArrayList<FindBean.FindItem>();
	}
	
	public static class FindItem extends HuaItem{
		public String title;
		public String detail_title;
		public String icon;
		public String show_badge;
		public String last_time;
	}
	
	public static FindBean getBean(String content){
		Gson gson = new Gson();
		FindBean bean = null;
		try{
			StringBuilder sb = new StringBuilder();
			// Null content leaves the builder empty, and Gson then returns null.
			if (content!=null) {
				sb.append("{\"finds\":");
				sb.append(content);
				sb.append("}");
			}
			bean = gson.fromJson(sb.toString(), FindBean.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}
	
}
