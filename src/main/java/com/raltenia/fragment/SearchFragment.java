/*
 * Builds a search screen with three sections: a grid of hot keywords, a locally kept search
 * history, and a row of recommended item cards from the server. initView shows cached hot and
 * record beans straight away and refreshes both over the network; hot data is fetched only when
 * missing or when needUpdate() says so. It also rebuilds the history from a comma-joined
 * preference string. The keyboard search action, the submit button, a tap on a hot or history
 * entry and a voice result all end in search(), which moves the key to the front of the history,
 * URL-encodes it and opens the result activity. History is written back to preferences on destroy
 * and on clear.
 */
package com.raltenia.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raltenia.bean.HuaItem;
import com.raltenia.bean.SearchHotBean;
import com.raltenia.bean.SearchRecordBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.R;
import com.raltenia.order.VoiceActivity;
import com.raltenia.utils.DipUtils;
import com.raltenia.utils.HttpUrlConnectionUtils;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;
import com.raltenia.utils.SharedPreferencesUtils;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchFragment extends BaseFragment implements OnClickListener {
	SearchHotBean mHotBean;
	SearchRecordBean mRecordBean;
	EditText etSearch;
	LinearLayout llRecords;
	LinearLayout llHistroy;
	TextView tvClear;
	View tvRecord;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_search;
	}

	private GridView gvHot;
	ImageView ivVoice;
	View svRecord;

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		mHotBean = (SearchHotBean) IOUtil
				.readObjectFromCache("hua_SearchHotBean");
		ivVoice = findImageViewById(rootView,
				R.id.iv_fragment_search_by_voice);
		mRecordBean = (SearchRecordBean) IOUtil
				.readObjectFromCache("hua_SearchRecordBean");
		gvHot = (GridView) findViewById(rootView,
				R.id.gv_fragment_search_hot);
		tvRecord = findViewById(rootView,
				R.id.tv_fragment_search_label_record);
		svRecord = findViewById(rootView, R.id.sv_fragment_search_record);
		// The record label and its container stay hidden until showRecordData finds at least one
		// item.
		tvRecord.setVisibility(View.GONE);
		svRecord.setVisibility(View.GONE);
		ivVoice.setOnClickListener(this);
		etSearch = findEditTextById(rootView, R.id.et_fragment_search_key);
		llRecords = findLinearLayoutById(rootView,
				R.id.ll_fragment_search_record);
		llHistroy = findLinearLayoutById(rootView,
				R.id.ll_fragment_search_histroy);
		tvClear = findTextViewById(rootView, R.id.tv_fragment_search_clear);
		findViewById(rootView, R.id.tv_fragment_search_submit)
				.setOnClickListener(this);
		LogCat.i("mHotBean=" + mHotBean);

		// With no cached bean the grid fills only after loadHotData succeeds; with a cached bean
		// the stale data is shown at once while a refresh runs in the background.
		if (mHotBean == null) {
			loadHotData();
		} else {
			if (mHotBean.needUpdate()) {
				loadHotData();
			}
			showHotData();
		}

		ImageView ivBack = findImageViewById(rootView, R.id.iv_back);
		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		tvClear.setOnClickListener(this);

		// saveHistroy writes every entry with a leading comma, so splitting yields an empty first
		// entry that the blank check drops; for example ",shoes,bag" becomes [shoes, bag], keeping
		// the saved newest-first order.
		String resultsStr = SharedPreferencesUtils.getValue(getActivity(),
				"search", null);
		if (!StringUtils.isBlank(resultsStr)) {
			List<String> temps = Arrays.asList(resultsStr.split(","));
			if (temps != null) {
				for (String temp : temps) {
					if (!isBlank(temp)) {
						results.add(temp);
					}
				}
			}
		}
		resetHistroy();

		// Record data is requested in both branches; a cached bean is drawn first only when one
		// exists, and the response later replaces it.
		if (mRecordBean == null) {
			loadRecordData();
		} else {
			loadRecordData();
			showRecordData();
		}

		etSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	protected void search() {
		// Blank input is ignored. History receives the raw text before encoding, so stored entries
		// stay readable; if encoding throws, the unencoded key is sent.
		String key = etSearch.getText().toString();
		if (!isBlank(key)) {
			handlerHistory(key);
			try {
				key = URLEncoder.encode(key, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final String finalKey = key;
			closeKeyBoard(etSearch);
			BaseFragmentActivity.startFragmentActivity(getActivity(),
					BaseFragmentActivity.TYPE_FRAGMENT_SEARCH_RESULT, 0,
					new BaseFragmentActivity.OnPutExtra() {
						@Override
						public void onAdd(Intent intent) {
							intent.putExtra("url",
									"http://app.shop.example/Search.html?q=" + finalKey);
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		// Persists the in-memory history before the fragment is torn down, so the next initView
		// can restore it.
		saveHistroy();
		super.onDestroy();
	}

	/**
	 * 展示最爱宝贝数据
	 */
	private void showRecordData() {
		try {
			llRecords.removeAllViews();
			// Four cards share the screen width minus 45dp converted to pixels; for example, if
			// that conversion gives 135 px on a 1080 px-wide screen, each card gets (1080 − 135) /
			// 4 = 236 px.
			int itemWidth = ((ScreenSizeHelper.getSize(getActivity())[0] - DipUtils
					.dip2px(getActivity(), 45))) / 4;
			if (mRecordBean != null&&getListCount(mRecordBean.datas)>0) {
				int size = getListCount(mRecordBean.datas);
				LogCat.i("size=" + size);
				tvRecord.setVisibility(View.VISIBLE);
				svRecord.setVisibility(View.VISIBLE);
				for (int i = 0; i < size; i++) {
					View item = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_fragment_search_record,
							llRecords, false);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item
							.getLayoutParams();
					lp.width = itemWidth;
					item.setLayoutParams(lp);
					final HuaItem huaItem = mRecordBean.datas.get(i);
					// Null entries are skipped, so fewer cards than size may be added.
					if (huaItem != null) {
						ImageView ivIcon = findImageViewById(item,
								R.id.iv_item_fragment_search_record);
						LinearLayout llIcon = findLinearLayoutById(item,
								R.id.ll_item_fragment_search_record);
						LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) llIcon
								.getLayoutParams();
						lp1.width = itemWidth - DipUtils.dip2px(getActivity(),
								4);

						// The icon keeps a 137:170 width-to-height ratio on its width minus 3dp;
						// for example, a 224 px width with 3dp as 9 px gives (215 / 137) × 170 ≈
						// 266.8, truncated to 266 px.
						lp1.height = (int) ((lp1.width - DipUtils.dip2px(
								getActivity(), 3)) / 137f * 170);
						llIcon.setLayoutParams(lp1);
						imageLoader.displayImage(huaItem.image, ivIcon,
								hotImgOptions);
						TextView tvName = findTextViewById(item,
								R.id.tv_item_fragment_search_record_name);
						tvName.setText(huaItem.name);
						TextView tvPrice = findTextViewById(item,
								R.id.tv_item_fragment_search_record_price);
						tvPrice.setText("￥" + huaItem.price);
						llRecords.addView(item);
						item.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								onItemClick(getActivity(), huaItem.href);
							}
						});
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 刷新历史搜索数据
	 */
	private void resetHistroy() {
		// The whole list is rebuilt from results on every call, so it always mirrors the list's
		// current order.
		llHistroy.removeAllViews();

		for (String key : results) {
			final View convertView = LayoutInflater.from(getActivity())
					.inflate(R.layout.item_fragment_search_hot, llHistroy,
							false);
			final TextView tvName = (TextView) ViewHolder.get(convertView,
					R.id.tv_item_fragment_search_hot);
			tvName.setText(key);
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping an entry fills the field and searches, which also moves that entry
					// to the front.
					etSearch.setText(tvName.getText());
					search();
				}
			});
			llHistroy.addView(convertView);
		}
	}

	/**
	 * Search history held newest first and free of duplicates, because handlerHistory removes an
	 * existing copy before inserting.
	 */
	private LinkedList<String> results = new LinkedList<String>();

	/**
	 * 处理搜索历史
	 */
	private void handlerHistory(String key) {
		if (!isBlank(key)) {
			LogCat.i("add " + key);
			// Remove-then-insert at index 0 moves a repeat to the front; for example, searching b
			// with [a, b, c] gives [b, a, c].
			synchronized (this) {
				if (results.contains(key)) {
					results.remove(key);
				}
				results.add(0, key);
			}
			resetHistroy();
		}
	}

	/**
	 * 保存搜索历史
	 */
	private void saveHistroy() {
		// Each entry is preceded by a comma, so [b, a] is saved as ",b,a" and an empty list is
		// saved as an empty string.
		StringBuilder sb = new StringBuilder();
		for (String result : results) {
			sb.append(",");
			sb.append(result);
		}
		SharedPreferencesUtils.saveString(getActivity(), "search",
				sb.toString());
	}

	/**
	 * 加载最爱宝贝数据
	 */
	private void loadRecordData() {
		String url = "http://app.shop.example/api/search_record/";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Request parameters are filled in by HuaHttpClient.addParams and then folded into the URL
		// by LoginActivity.initUrl.
		params = HuaHttpClient.addParams(getBaseActivity(), params);
		url = LoginActivity.initUrl(getBaseActivity(), url, params);
		final String path = url;
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				// Runs on a background thread; the response is expected to be a String and is cast
				// as one in onPostExecute.
				return HttpUrlConnectionUtils.getRespones(getBaseActivity(),
						path);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// The UI is touched only when isAddActivity() returns true; a null bean or a parse
				// exception leaves the previous record data in place.
				if (isAddActivity()) {
					try {
						String content = (String) result;
						SearchRecordBean bean = SearchRecordBean
								.getBean(content);
						LogCat.i(bean + "=content=" + content);
						if (bean != null) {
							mRecordBean = bean;
							IOUtil.saveObject2Cache(bean,
									"hua_SearchRecordBean");
							showRecordData();
						}
					} catch (Exception e) {
					}
				}
			}

		};
		task.execute();
	}

	/**
	 * 展示最热数据
	 */
	private void showHotData() {
		// The adapter is attached once; after that, new data only triggers notifyDataSetChanged.
		if (gvHot.getAdapter() == null) {
			gvHot.setAdapter(mHotAdapter);
		} else {
			mHotAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads mHotBean on every call, so swapping the bean and notifying is enough to refresh the
	 * grid; every item reports id 0.
	 */
	private BaseAdapter mHotAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, but the text and click listener are rebound on each call
			// so that they match the current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_fragment_search_hot, null);
			}
			final TextView tvName = (TextView) ViewHolder.get(convertView,
					R.id.tv_item_fragment_search_hot);
			final HuaItem item = getItem(position);
			tvName.setText(item.name);
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					etSearch.setText(item.name);
					search();
				}
			});
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public HuaItem getItem(int position) {
			return mHotBean.datas.get(position);
		}

		@Override
		public int getCount() {
			return mHotBean != null ? getListCount(mHotBean.datas) : 0;
		}
	};

	/**
	 * 加载最热宝贝数据
	 */
	private void loadHotData() {
		String url = "http://app.shop.example/api/search_hot/";
		HashMap<String, Object> params = null;
		// Sent without extra parameters. On success the bean is replaced, cached and shown; a
		// failure is ignored, so the grid keeps any cached data.
		HuaHttpClient.get(getBaseActivity(), url, params,
				new HuaResponseHandler() {

					@Override
					public void onSuccessActive(int arg0, String content) {
						SearchHotBean bean = SearchHotBean.getBean(content);
						if (bean != null) {
							mHotBean = bean;
							IOUtil.saveObject2Cache(bean,
									"hua_SearchHotBean");
							showHotData();
						}
					}

					@Override
					public void onFailureActive(int arg0, String content,
							Throwable arg3) {

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_fragment_search_by_voice:
			startVoiceActivity();
			break;
		case R.id.tv_fragment_search_submit:
			search();
			break;
		case R.id.tv_fragment_search_clear:
			clear();
			break;
		default:
			break;
		}
	}

	private void clear() {
		// Empties the memory list, the views and stored preferences at once rather than waiting
		// for onDestroy.
		results.clear();
		resetHistroy();
		saveHistroy();
	}

	private void startVoiceActivity() {
		closeKeyBoard(etSearch);
		Intent intent = new Intent(getActivity(), VoiceActivity.class);
		// Launched from the activity with request code 0; onActivityResult below does not check
		// the request or result code.
		getActivity().startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned intent with a non-blank "key" extra fills the field and runs a search.
		if (data != null) {
			String result = data.getStringExtra("key");
			if (!isBlank(result)) {
				etSearch.setText(result);
				search();
			}
		}
	}
}
