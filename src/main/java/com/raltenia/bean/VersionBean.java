package com.raltenia.bean;

/**
 * 版本对象
 *
 *
 */
public class VersionBean {

	//强制更新
	public String enforce;
	//描述信息
	public String description;
	//下载地址
	public String downloadUrl;
	//版本号
	public String version;

}
