/*
 * An upload reply holding a result and a js_callback name. Parse errors give null.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

public class UploadBean {

	public String result;
	
	public String js_callback;
	
	public static UploadBean getBean(String content){
		Gson gson = new Gson();
		UploadBean bean = null;
		try{
			bean = gson.fromJson(content, UploadBean.class);
		}catch(Exception e){}
		return bean;
	}
}
