/*
 * A user profile filled by Gson. All flags arrive as strings, and each is-method reads one string
 * field and compares it to "true".
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 用户对象
 *
 *
 */
public class UserInfoBean implements Serializable {
	
	/**
	 * A fixed id keeps serialized copies readable for as long as the value stays unchanged.
	 */
	private static final long serialVersionUID = -8775889594086445151L;
	
	public String points;
	
	public String vouchers;
	
	public String showname;
	
	public String gravatar;
	
	public String balance;
	
	public String is_vip;
	
	public String wait_pay;
	
	public String wait_receive;
	
	public String wait_comment;
	
	/**
	 * 判断是否是vip
	 */
	private boolean isVip;
	
	/**
	 * 判断是否是待付款用户
	 */
	private boolean waitPay;
	
	/**
	 * 判断是否是待收货用户
	 */
	private boolean waitReceive;
	
	/**
	 * 判断是否是待评价用户
	 */
	private boolean waitComment;
	
	public String guanzhu;

	/**
	 * 将json转为bean对象
	 {"balance": "9999.00","gravatar": "http://images.example/atb/avatar.jpg","is_vip": "false","points": 718,"showname": "someone","vouchers": 0,wait_pay:"true",wait_receive:"true",wait_comment:"false"}
	 * @param content
	 * @return
	 */
	public static UserInfoBean getBean(String content){
		Gson gson = new Gson();
		UserInfoBean bean = null;
		try{
			// Gson stores numbers such as points 718 as text in String fields. On error the method
			// returns null without logging.
			bean = gson.fromJson(content, UserInfoBean.class);
		}catch(Exception e){
		}
		return bean;
	}
	
	public boolean isVip(){
		// Only the exact string "true" counts. Null, "false" or other text gives false, and the
		// same holds for the three methods below.
		return "true".equals(is_vip);
	}
	
	public boolean isWaitPay(){
		return "true".equals(wait_pay);
	}
	
	public boolean isWaitReceive(){
		return "true".equals(wait_receive);
	}
	
	public boolean isWaitComment(){
		return "true".equals(wait_comment);
	}
}
