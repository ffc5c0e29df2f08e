/*
 * Parses a logined instruction into the inherited username and showname fields and marks the
 * result as true.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 阿里登陆结果对象
 *
 *
 */
public class AliBean extends RegOrLoginResultBean{
	
	/**
	 * action:logined:{"username":"Jack",showname:"Jack"}
	 * 
	 * @param content
	 * @return
	 */
	public static AliBean getBean(String content){
		Gson gson = new Gson();
		AliBean bean = null;
		try{
			bean = new AliBean();
			// Only the prefix is removed here, and the payload is not URL-decoded before parsing.
			// The two values are decoded one by one afterward.
			JSONObject jsonRoot = new JSONObject (content.replace("action:logined:", ""));
			//{"username":"Jack",showname:"Jack"}
			bean.username = URLDecoder.decode(jsonRoot.optString("username"), "utf-8");
			bean.showname = URLDecoder.decode(jsonRoot.optString("showname"), "utf-8");
			//将result值赋予true,而不管usename showname是否为空
			bean.result = "true";
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}
}
