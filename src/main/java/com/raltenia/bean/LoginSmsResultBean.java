/*
 * The reply to an SMS login: result text, message and user names.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

public class LoginSmsResultBean {

	public String result;
	
	public String message;
	
	public String username;
	
	public String showname;
	
	public static LoginSmsResultBean getBean(String content){
		Gson gson = new Gson();
		LoginSmsResultBean bean = null;
		try{
			bean = gson.fromJson(content, LoginSmsResultBean.class);
		}catch(Exception e){
		}
		return bean;
	}
	
	public boolean isSuccess(){
		// Only the exact string "true" counts as success. A null result gives false.
		return "true".equals(result);
	}
}
