/*
 * The request to open speech input: the action:showSpeechView: prefix is removed, the JSON is
 * parsed, and title, asr_ppt and auto_hide are copied as text.
 */
package com.raltenia.bean;

import com.raltenia.utils.LogCat;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 语音输入
 *
 *
 */
public class SpeechBean {

	/**
	 * 查询是否显示自动
	 */
	public String auto_hide;
	
	/**
	 * 查询显示标题
	 */
	public String title;
	
	/**
	 * 查询提交地址, 语音通过js处理回调处理
	 */
	public String asr_ppt;
	
	/**
	 * action:showSpeechView:{"auto_hide":true,"asr_ppt":"javascript:void(0)|/product/search?q=__WORDS__","title":"蝎子搬砖"}
	 * 将json转为bean对象
	 * @param url
	 * @return
	 */
	public static SpeechBean getBean(String url){
		SpeechBean bean = null;
		try{
			
			url = url.replace("action:showSpeechView:", "");
			JSONObject  jsonRoot = new JSONObject(url);
			// The bean is created only after the JSON parses, so invalid JSON returns null. A
			// decode failure after this point returns a bean whose title is still null.
			bean = new SpeechBean();
			// Only the title is URL-decoded. asr_ppt and auto_hide are stored as given.
			bean.title = URLDecoder.decode(jsonRoot.optString("title"), "utf-8");
			bean.asr_ppt = jsonRoot.optString("asr_ppt");
			// optString turns a JSON true into the string "true".
			bean.auto_hide = jsonRoot.optString("auto_hide");
			LogCat.i("bean.title="+ bean.title);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}
	
}
