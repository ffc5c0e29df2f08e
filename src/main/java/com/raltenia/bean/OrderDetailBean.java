/*
 * Reads an order-detail URL from an orderdetail instruction.
 */
package com.raltenia.bean;

import com.google.gson.Gson;
import com.raltenia.utils.StringUtils;

import java.net.URLDecoder;

public class OrderDetailBean {

	/**
	 * 地址
	 */
	public String url;
	
	/**
	 * 转化
	 * @param content
	 * @return
	 */
	public static OrderDetailBean getBean(String content){
		OrderDetailBean bean = null;
		try{
			Gson gson = new Gson();
			// The prefix is removed and the rest is URL-decoded before Gson parses it.
			content = URLDecoder.decode(content.replace("action:orderdetail:", ""), "utf-8");
			bean = gson.fromJson(content, OrderDetailBean.class);
			// A blank url makes the result null. If Gson returns null, reading bean.url throws and
			// the catch also returns null.
			if(StringUtils.isBlank(bean.url)){
				bean =null;
			}
		}catch(Exception e){}
		return bean;
	}
}
