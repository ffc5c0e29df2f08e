/*
 * A phone-number check reply: iscontinue is added to the inherited result and message.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

/**
 * 注册判断是否可以用手机号码
 *
 *
 */
public class ValidPhoneBean extends ResultBean {

	public String iscontinue;
	
	/**
	 * 将json转为bean对象
	 * @param content
	 * @return
	 */
	public static ValidPhoneBean getBean(String content){
		Gson gson = new Gson();
		ValidPhoneBean bean = null;
		try{
			bean = gson.fromJson(content, ValidPhoneBean.class);
		}catch(Exception e){
		}
		return bean;
	}
	
	public boolean isContinue(){
		// True only for the exact string "true".
		return "true".equals(iscontinue);
	}
}
