/*
 * Gson cannot map a top-level JSON array onto a field, so the array is wrapped as {"classes": …}.
 * The result fills the classes list.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * 网络请求公共对象
 */
public class ClassesBean extends ContentBean implements Serializable {

	public static final String SAVE_NAME = "ClassesBean";
	
	public List<HuaItem> classes;
	
	public static ClassesBean getBean(String content){
		Gson gson = new Gson();
		ClassesBean bean = null;
		try{
			StringBuilder sb = new StringBuilder();
			// With null content the builder stays empty, and Gson returns null for empty input.
			if (content!=null) {
				sb.append("{\"classes\":");
				sb.append(content);
				sb.append("}");
			}
			bean = gson.fromJson(sb.toString(), ClassesBean.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}
}
