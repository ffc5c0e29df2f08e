/*
 * The common reply shape: result and message text, with success judged by a string compare.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

public class ResultBean {

	public String result;
	
	public String message;
	
	
	/**
	 * 将json转为bean对象
	 * @param content
	 * @return
	 */
	public static ResultBean getBean(String content){
		Gson gson = new Gson();
		ResultBean bean = null;
		try{
			bean = gson.fromJson(content, ResultBean.class);
		}catch(Exception e){}
		return bean;
	}
	
	public boolean isSuccess(){
		// Only the exact string "true" counts as success. A null result gives false.
		return "true".equals(result);
	}
}
