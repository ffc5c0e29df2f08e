/*
 * Adds username and showname to the result and message it inherits from ResultBean.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

public class RegOrLoginResultBean extends ResultBean {

	
	public String username;
	
	public String showname;
	
	
	/**
	 * action:reged:{"name":"Jack",showname:"Jack", "result": "true", "message":"hehe"}
	 * action:logined:{"username":"Jack",showname:"Jack"}
	 * 
	 * @param content
	 * @return
	 */
	public static RegOrLoginResultBean getBean(String content){
		Gson gson = new Gson();
		RegOrLoginResultBean bean = null;
		try{
			// Gson parses the string exactly as given. Unlike the other instruction parsers, no
			// action prefix is removed here.
			bean = gson.fromJson(content, RegOrLoginResultBean.class);
		}catch(Exception e){}
		return bean;
	}
}
