/*
 * Reads openid and access_token from a JSON reply string.
 */
package com.raltenia.bean;

import com.raltenia.utils.StringUtils;

import org.json.JSONObject;

public class AccessTokenQQBean {

	
	public String openid;
	public String access_token;
	
	public static AccessTokenQQBean getBean(String result){
		AccessTokenQQBean bean = null;
		// Blank input returns null without parsing. A missing key or bad JSON makes getString
		// throw, and the catch resets the result to null, so callers get both fields or null.
		if(!StringUtils.isBlank(result)){
			try{
				bean = new AccessTokenQQBean();
				JSONObject jsonRoot = new JSONObject(result);
				bean.openid = jsonRoot.getString("openid");
				bean.access_token = jsonRoot.getString("access_token");
			}catch(Exception e){
				bean =null;
			}
		}
		return bean;
	}
}
