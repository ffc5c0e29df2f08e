/*
 * Saved search records, parsed from a wrapped {"datas": …} array and stamped with the current
 * time.
 */
package com.raltenia.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * 搜索记录对象
 *
 *
 */
public class SearchRecordBean extends ContentBean implements Serializable  {
	
	public static final String NAME_SAVE = "hua_SearchRecordBean";
	public List<HuaItem> datas;
	
	
	public static SearchRecordBean getBean(String content){
		Gson gson = new Gson();
		SearchRecordBean bean = null;
		try{
			StringBuilder sb = new StringBuilder();
			if (content!=null) {
				sb.append("{\"datas\":");
				sb.append(content);
				sb.append("}");
			}
			bean = gson.fromJson(sb.toString(), SearchRecordBean.class);
			// Marks the records as fresh for 12 hours. Input that parses to null throws here and
			// comes back as null.
			bean.initUpdateTime();
		}catch(Exception e){
			e.printStackTrace();
		}
		return bean;
	}

}
