package com.raltenia.bean;

/**
 * Same result/message shape as ResultBean, but not derived from it, so it has no isSuccess.
 */
public class ShakeObtainBean {

	/**
	{"result": "true", "message":"hehe"}
	 */
	
	public String result;
	
	public String message;

}
