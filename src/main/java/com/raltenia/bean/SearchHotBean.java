/*
 * Hot search terms. The top-level array is wrapped as {"datas": …} and the bean is stamped with
 * the time it was parsed.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * 热门搜索对象
 *
 *
 */
public class SearchHotBean  extends ContentBean implements Serializable  {
	
	public static final String NAME_SAVE = "hua_SearchHotBean";
	public List<HuaItem> datas;
	
	
	public static SearchHotBean getBean(String content){
		Gson gson = new Gson();
		SearchHotBean bean = null;
		try{
			StringBuilder sb = new StringBuilder();
			if (content!=null) {
				sb.append("{\"datas\":");
				sb.append(content);
				sb.append("}");
			}
			bean = gson.fromJson(sb.toString(), SearchHotBean.class);
			// Stamping here makes needUpdate return false for the next 12 hours. With null content
			// Gson returns null, this call throws, and the catch returns null.
			bean.initUpdateTime();
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}

}
