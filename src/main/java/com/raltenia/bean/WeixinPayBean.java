/*
 * A WeChat payment request. The action:payViaWeChat: prefix is removed, the trailing quote is
 * restored, and each JSON key is copied into a string field.
 */
package com.raltenia.bean;

import com.raltenia.fragment.WebFragment;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 微信支付
 *
 *
 */
public class WeixinPayBean  implements Serializable{

	/**
	 * 商家向财付通申请的商家id
	 */
	public String partnerid;
	
	/**
	 * 预支付订单
	 */
	public String prepayid;
	
	/**
	 * 商家根据财付通文档填写的数据和签名
	 */
	public String packages;
	
	/**
	 * 随机串，防重发
	 */
	public String noncestr;
	
	/**
	 * 商家根据微信开放平台文档对数据做的签名
	 */
	public String sign;
	
	/**
	 * 支付返回路径地址
	 */
	public String backurl;
	
	/**
	 * 时间戳，防重发
	 */
	public String timestamp;
	
	/**
  	{"partnerid":"YOUR_PARTNER_ID",
	"prepayid":"YOUR_PREPAY_ID",
	"package":"Sign=WXPay","noncestr":"YOUR_NONCE","timestamp":"1418978117","sign":"YOUR_SIGN","backurl":"http://shop.example/back"}
	 * @param content
	 * @return
	 */
	public static WeixinPayBean getBean(String content){
		WeixinPayBean bean = null;
		try{
			String url = content.replace("action:payViaWeChat:", "");
			// A payload ending in %22} has its closing quote still percent-encoded. For example,
			// …back%22} becomes …back"} so that the last value closes and the JSON parses.
			if(url.endsWith("%22}")){
				url = WebFragment.replaceLast(url, "%22}", "\"}");
			}
			// The bean is created before parsing, so invalid JSON comes back as a bean with all
			// null fields rather than null.
			bean = new WeixinPayBean();
			JSONObject jsonRoot = new JSONObject (url);
			bean.partnerid = jsonRoot.optString("partnerid");
			bean.prepayid = jsonRoot.optString("prepayid");
			// The JSON key "package" is stored in packages because package is a reserved word in
			// Java.
			bean.packages = jsonRoot.optString("package");
			bean.noncestr = jsonRoot.optString("noncestr");
			bean.sign = jsonRoot.optString("sign");
			bean.backurl = jsonRoot.optString("backurl");
			bean.timestamp = jsonRoot.optString("timestamp");
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}
}
