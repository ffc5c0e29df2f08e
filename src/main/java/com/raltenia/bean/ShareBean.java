package com.raltenia.bean;

import com.google.gson.Gson;
import com.raltenia.utils.StringUtils;

import java.net.URLDecoder;

/**
 * 分享对象
 */
public class ShareBean {

	/**
	 * 分享标题
	 */
	public String share_title;
	
	/**
	 * 分享描述
	 */
	public String share_desc;
	
	/**
	 * 分享地址
	 */
	public String share_url;
	
	/**
	 * 分享预览图
	 */
	public String share_pic;
	
	
	/**
	 * action:share:{
	"share_title": "我分享了一个礼物给你",
	"share_desc": "美丽的我免费给你我的一周产假。",
	"share_url": "http://...",
	"share_pic": "http://..."
	}
	
	 * @param content
	 * @return
	 */
	public static ShareBean getBean(String content){
		ShareBean bean = null;
		try{
			Gson gson = new Gson();
			// The prefix is stripped and the text URL-decoded before parsing. Null content or bad
			// JSON yields null.
			content = URLDecoder.decode(content.replace("action:share:", ""), "utf-8");
			bean = gson.fromJson(content, ShareBean.class);
			// Only share_title is required: a blank title discards the whole bean, while the other
			// fields may be blank.
			if(StringUtils.isBlank(bean.share_title)){
				bean =null;
			}
		}catch(Exception e){}
		return bean;
	}
}
