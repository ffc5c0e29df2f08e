/*
 * Base for cached content beans: it stores when the data was fetched and reports when that copy is
 * older than the refresh interval.
 */
package com.raltenia.bean;

import java.io.Serializable;

public class ContentBean  implements Serializable {

	public long lastUpdateTime;
	
	/**
	 * Must be called once the data is fetched. Otherwise lastUpdateTime stays 0 and needUpdate
	 * always returns true.
	 */
	public void initUpdateTime() {
		lastUpdateTime = System.currentTimeMillis();
	}
	
	//间隔时间  12小时
	private static final int UPDATE_INTERVE = 1000 * 60 * 60 * 12;
	/**
	 * The interval is 43,200,000 ms, which fits in an int. At exactly 12 hours elapsed the data
	 * still counts as fresh because the test is <=.
	 */
	public boolean needUpdate() {
		boolean result = true;
		if (System.currentTimeMillis() - lastUpdateTime <= UPDATE_INTERVE) {
			//未大于更新间隔时间，则不更新
			result = false;
		}
		return result;
	}
}
