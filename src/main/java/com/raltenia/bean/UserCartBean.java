package com.raltenia.bean;

import com.google.gson.Gson;
import com.raltenia.utils.LogCat;

import org.json.JSONObject;

/**
 * 购物车对象
 *
 *
 */
public class UserCartBean{
	
	/**
	 * 购物车数量
	 */
	public String number;
	
	/**
	 * 判断是否登陆
	 */
	public String login_state;
	
	/**
	 * 将json转为bean对象，缺少number时置为0
	 * @param content
	 * @return
	 */
	public static UserCartBean getBean(String content){
		Gson gson = new Gson();
		UserCartBean bean = null;
		try{
			bean = new UserCartBean();
			JSONObject jsonRoot = new JSONObject (content);
			bean.number = jsonRoot.optString("number");
			LogCat.i("bean.number="+ bean.number);
			// optString gives "" for an absent key and "null" for a JSON null; both become "0".
			if(bean.number==null || "".equals(bean.number) || "null".equals(bean.number)){
				bean.number = "0";
			}
			LogCat.i("bean.number="+ bean.number);
			bean.login_state = jsonRoot.optString("login_state");
		}catch(Exception e){
			// Any failure, null content included, returns null rather than a partial bean.
			bean = null;
			e.printStackTrace();
		}
		return bean;
	}
}
