package com.raltenia.fragment;

import android.os.Bundle;

/**
 * The search results page, shown as a detail web page.
 */
public class SearchResultFragment extends DetailWebFragment {

	public static SearchResultFragment newInstance(String url) {
		SearchResultFragment f = new SearchResultFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}
}
