/*
 * Holds an upload record's result text and message, with no parser of its own.
 */
package com.raltenia.bean;

public class UploadRecordBean {

	/**
	 * 结果
	 */
	public String result;
	
	
	/**
	 * 消息
	 */
	public String message;

}
