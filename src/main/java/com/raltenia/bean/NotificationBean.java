/*
 * Holds a notification's type code, target URL and alert text. It has no parser of its own.
 */
package com.raltenia.bean;

public class NotificationBean {

	/**
	 * 通知类型
	 */
	public int type;
	
	/**
	 * 地址
	 */
	public String url;
	
	/**
	 * 消息内容
	 */
	public String alert;
}
