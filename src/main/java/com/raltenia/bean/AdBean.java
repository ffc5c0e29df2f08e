/*
 * An ad descriptor that Gson fills from JSON. It can check its expiry time and pull the date from
 * the image path.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 广告对象
 *
 *
 */
public class AdBean implements Serializable {
	
	/**
	 * A fixed id keeps serialized copies readable for as long as the value stays unchanged.
	 */
	static final long serialVersionUID = 6987988354673573039L;
	public String image;
	public String href;
	public String expire_date;
	public boolean show;
	
	/**
	 * 获取广告对象
	 * @param content
	 * @return
	 */
	public static AdBean getBean(String content){
		Gson gson = new Gson();
		AdBean bean = null;
		try{
			// Parse errors are printed and leave the result null.
			bean = gson.fromJson(content, AdBean.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}
	
	//是否在过期时间之后
	public boolean isExpire(){
		// Starts as true, so a null or unparsable expire_date counts as expired.
		boolean result = true;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			Date date = dateFormat.parse(this.expire_date);
			// The ad is expired only when its date falls strictly before now.
			result = date.before(new Date());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 获取 image中的日期，形如/abc/20141006-1412578056.jpg
	 * 获取20141006这个日期
	 * @return
	 */
	public String getImageDay(){
		String result = "19700101";
		if(this.image!=null){
			int statrtIndex = this.image.lastIndexOf("/");
			if(statrtIndex!=-1){
				// This keeps at least 8 characters after the last slash. For
				// /abc/20141006-1412578056.jpg the slash is at 4 and the length is 28, so
				// substring(5, 13) gives 20141006. Otherwise the default 19700101 is returned.
				if(statrtIndex<this.image.length()-8){
					result = this.image.substring(statrtIndex+1,statrtIndex+9);
				}
			}
		}
		return result;
	}
}
