/*
 * The image-pick request: the action:pickImage: prefix is removed and Gson parses the rest, with
 * no URL decoding.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

public class PicBean {

	public String message;
	
	public String param;
	
	public String act;
	
	/**
	 * 预览图片
	 */
	public String crop_image;
	
	/**
	 * action:pickImage:{"param":"ABC123","act":"new","message":"Hi, Jack?\u7ed9\u4f60\u4e00\u4e2a\u767d\u773c\uff0c\u8f6c\u8eab\u9760\u8fb9\u7ad9\u54e6~"}
	 * 将json转为bean对象
	 * @param content
	 * @return
	 */
	public static PicBean getBean(String content){
		Gson gson = new Gson();
		PicBean bean = null;
		try{
			// Null content throws inside the try and returns null. crop_image stays null unless
			// the JSON carries it.
			bean = gson.fromJson(content.replace("action:pickImage:", ""), PicBean.class);
		}catch(Exception e){}
		return bean;
	}
}
