/*
 * Turns a showAlert instruction into alert fields: the text after the action:showAlert: prefix is
 * URL-decoded, parsed as JSON, and each field is copied with optString.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 提示对象
 *
 *
 */
public class AlertBean {
	public String type;
	public String title;
	public String message;
	public String cancel_button_title;
	public String other_button_title;
	public String other_button_action;
	
	/**
	 * action:showAlert:{"cancel_button_title":"\u9000\u51fa","other_button_title":"\u76f4\u63a5\u767b\u5f55","other_button_action":"goto_login","type":"confirm","title":"\u63d0\u793a","message":"\u8bf7\u5148\u767b\u5f55\u540e\u5728\u4f7f\u7528\uff01"}
	 * action:showAlert:{"cancel_button_title":"\u9000\u51fa","other_button_title":"","other_button_action":"","type":"confirm","title":"\u63d0\u793a","message":"\u4f60\u5fc5\u987b\u662fum\u7528\u6237\u624d\u80fd\u53c2\u4e0e\u6d3b\u52a8\u54e6\uff5e"}
	 * 
	 * @param content
	 * @return
	 */
	public static AlertBean getBean(String content){
		Gson gson = new Gson();
		AlertBean bean = null;
		try{
			// The bean exists before parsing starts. Null content, a bad encoding or invalid JSON
			// is caught and printed, and the caller still gets a bean whose fields are all null
			// rather than null itself.
			bean = new AlertBean();
			// replace removes every occurrence of the prefix, not only the leading one. The whole
			// payload is decoded before parsing, so quotes and braces may arrive percent-encoded.
			JSONObject jsonRoot = new JSONObject (URLDecoder.decode(content.replace("action:showAlert:", ""), "utf-8"));
			//{"cancel_button_title":"\u9000\u51fa","other_button_title":"\u786e\u5b9a","other_button_action":"goto_exchange_code","type":"confirm","title":"\u63d0\u793a","message":"\u8bf7\u5148\u767b\u5f55\u540e\u5728\u4f7f\u7528\uff01"}
			bean.type = jsonRoot.optString("type");
			// optString gives "" for a missing key, so once parsing succeeds each field is either
			// text or "".
			bean.title = jsonRoot.optString("title");
			bean.message = jsonRoot.optString("message");
			bean.cancel_button_title = jsonRoot.optString("cancel_button_title");
			bean.other_button_title = jsonRoot.optString("other_button_title");
			bean.other_button_action = jsonRoot.optString("other_button_action");
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}
}
