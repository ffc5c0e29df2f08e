/*
 * Builds the subcategory screen for one parent category, whose id arrives in the fragment
 * arguments. It fetches a SubClassBean over HTTP, caches it with IOUtil and fills a vertical
 * layout with an optional banner. Each class group then gets a title TextView and a GridView
 * backed by IconAdapter. The group's cell style comes from its first sub-item's icon fields. mBean
 * outlives view recreation, so initView reuses it and refetches only when the bean reports it
 * needs an update.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenia.bean.HuaItem;
import com.raltenia.bean.SubClassBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.R;
import com.raltenia.utils.DipUtils;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;
import com.raltenia.utils.ViewHolder;

import java.util.HashMap;
import java.util.List;

/**
 * 子分类
 * 
 */
public class SubClassFragment extends BaseFragment {
	private static final String KEY_ID = "key_id";
	private final static int TYPE_ICON = 1;
	private final static int TYPE_SMALL_ICON = 2;
	private final static int TYPE_NO_ICON = 3;
	LinearLayout llContent;
	SubClassBean mBean;
	int[] ScreenSize, itemIconSize;
	/**
	 * Set when the parent item's name matches a fixed literal; it makes icon cells fill the cell
	 * width.
	 */
	private final static String ISDANGAOTYPE_ID = "isDanGaoType_id";
	private boolean isDanGaoType=false;
	/**
	 * Used as the request id and cache key suffix; it stays 100 when no arguments are given.
	 */
	private int id = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			isDanGaoType=getArguments().getBoolean(ISDANGAOTYPE_ID, false);
			id = getArguments().getInt(KEY_ID);
		}
	}

	public static SubClassFragment newInstance(HuaItem item) {
		SubClassFragment f = new SubClassFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_ID, item.id);
		bundle.putBoolean(ISDANGAOTYPE_ID, "蛋糕".equals(item.name));
		f.setArguments(bundle);
		return f;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_subclass;
	}

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		ScreenSize = ScreenSizeHelper.getSize(getActivity());
		itemIconSize = new int[2];
		// The width left after 104dp, split into three columns and then scaled to two thirds. For
		// example, width 1080 at density 3 gives (1080 - 312) / 3 = 256, then 256 * 2 / 3 = 170
		// with integer division.
		itemIconSize[0] = itemIconSize[1] = (ScreenSize[0] - DipUtils.dip2px(
				getActivity(), 104)) / 3;
		Log.i("huadebug", "itemIconSize[0]=" + itemIconSize[0]);
		itemIconSize[0] = itemIconSize[1] = itemIconSize[0] * 2 / 3;
		Log.i("huadebug", "itemIconSize[0]2=" + itemIconSize[0]);
		llContent = findLinearLayoutById(rootView,R.id.ll_fragment_subclass_content);
		// With no data, the spinner shows while loading. With stale data, the old content is shown
		// and refreshed in the background. With fresh data, nothing is fetched.
		if (mBean == null) {
			showProgressDialog();
			initData();
		} else if (mBean.needUpdate()) {
			showData();
			initData();
		} else {
			showData();
		}
	}

	private void initData() {
		LogCat.i("initData");
		// The spinner is shown only when there is nothing on screen yet, so background refreshes
		// stay silent.
		if (mBean == null) {
			showProgressDialog();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		HuaHttpClient.get(getBaseActivity(), "http://api.shop.example/api/sub_classes/",
				params, new HuaResponseHandler() {
					@Override
					public void onSuccessActive(int statusCode, String content) {
						SubClassBean bean = SubClassBean
								.getBean(content);
						if (bean != null) {
							mBean = bean;
							showData();
							// The update time is stamped after rendering and before caching, so
							// the saved bean carries it. The cache key joins the class name and
							// id, for example SubClassBean100.
							mBean.initUpdateTime();
							IOUtil.saveObject2Cache(bean,
									"SubClassBean"
											+ SubClassFragment.this.id);
						} else {
							onLoadFailure();
						}
					}

					@Override
					public void onFailureActive(int statusCode, String content,
							Throwable error) {
						onLoadFailure();
					}
				});
	}

	private void onLoadFailure() {
		ToastUtils.showMsg(getActivity(), R.string.network_unavailable);
		// With old data still shown, a failure only toasts. The retry dialog appears only when
		// there is nothing to fall back on.
		if (mBean == null) {
			showProgressDialogFailure(new OnReload() {

				@Override
				public void onReload() {
					initData();
				}
			});
		}
	}

	private void showData() {
		closeProgressDialog();
		// Cleared first so that rebuilding after a refresh does not stack duplicate banners and
		// grids.
		llContent.removeAllViews();
		// ---上面banner
		LogCat.i("initData=" + mBean.classes.size());
		if (mBean.banner != null && mBean.banner.show) {

			ImageView ivBanner = new ImageView(getActivity());
			ivBanner.setScaleType(ImageView.ScaleType.CENTER_CROP);
			int padding = DipUtils.dip2px(getActivity(), 12);
			llContent.addView(ivBanner);
			imageLoader.displayImage(mBean.banner.image, ivBanner,
					hotImgOptions);
			// The banner uses the same screen-width-minus-104dp basis as the icons and keeps a
			// 512:166 ratio. For example, width 768 gives 768 / 512 * 166 = 249 px tall.
			int width = ScreenSize[0] - DipUtils.dip2px(getActivity(), 104);
			int height = (int) ((width / 512f) * 166);
			LinearLayout.LayoutParams lpBanner = new LinearLayout.LayoutParams(
					width, height);
			lpBanner.setMargins(padding, padding, padding, padding);
			ivBanner.setLayoutParams(lpBanner);
			setOnClickListener(ivBanner, mBean.banner);
		}
		// ---分隔类型
		if (getListCount(mBean.classes) > 0) {
			SubClassBean.ClassItem classItem;
			for (int i = 0; i < mBean.classes.size(); i++) {
				classItem = mBean.classes.get(i);
				// Null groups and groups with no sub-items are skipped, so no empty title appears.
				if (classItem != null && getListCount(classItem.sub_classes) > 0) {
					// Only the first sub-item decides the style, and every cell in the group uses
					// it.
					int type = getTypeByItem(classItem.sub_classes.get(0));
					addIconGridView(classItem, type);
				}
			}
		}
	}
	private void addIconGridView(SubClassBean.ClassItem classItem, int type) {
		if (classItem != null && getListCount(classItem.sub_classes) > 0
				&& type != -1) {
			int padding = DipUtils.dip2px(getActivity(), 12);
			TextView tvSubClassName = new TextView(getActivity());
			tvSubClassName.setPadding(padding, padding, padding, padding);
			tvSubClassName.setTextColor(getResources().getColor(
					R.color.base_tv_sub_color));
			tvSubClassName.setText(classItem.name);
			tvSubClassName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			llContent.addView(tvSubClassName);
			GridView gridView = (GridView) LayoutInflater.from(getActivity())
					.inflate(R.layout.item_fragment_subclass_gridview,
							llContent, false);
			IconAdapter iconAdapter = new IconAdapter(classItem.sub_classes,
					type);
			gridView.setAdapter(iconAdapter);
			gridView.setPadding(padding, 0, DipUtils.dip2px(getActivity(), 12),
					0);
			llContent.addView(gridView);

		}
	}

	private int getTypeByItem(SubClassBean.SubClassItem subClassItem) {
		// Precedence is a non-blank icon, then a non-blank small_icon, then no icon.
		return subClassItem == null ? -1 : (!StringUtils
				.isBlank(subClassItem.icon) ? TYPE_ICON : (!StringUtils
				.isBlank(subClassItem.small_icon) ? TYPE_SMALL_ICON
				: TYPE_NO_ICON));
	}

	@Override
	public String getFragmentKey() {
		// Appending the id keeps fragments for different categories under distinct keys.
		return super.getFragmentKey() + id;
	}

	private class IconAdapter extends BaseAdapter {
		private List<SubClassBean.SubClassItem> items;
		private int type = TYPE_ICON;

		public IconAdapter(List<SubClassBean.SubClassItem> items, int type) {
			this.items = items;
			this.type = type;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public SubClassBean.SubClassItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each adapter has a single type, so any recycled convertView already has the layout
			// this type needs.
			if (convertView == null) {
				if (type == TYPE_ICON) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_fragment_subclass_icon, null);
					ImageView ivIcon = ViewHolder.get(convertView,
							R.id.iv_item_fragment_subclass_icon);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivIcon
							.getLayoutParams();
					// Height stays at the computed icon size in both cases; only the width changes
					// for that category.
					if(isDanGaoType){
						lp.width=LinearLayout.LayoutParams.MATCH_PARENT;
					}else{
						lp.width=itemIconSize[0];
					}
					lp.height=itemIconSize[1];
					ivIcon.setLayoutParams(lp);
				} else if(type == TYPE_SMALL_ICON){
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_fragment_subclass_small_icon, null);
				}else{
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_fragment_subclass_small_icon, null);
				}
			}
			// Looked up for new and recycled views alike, so the small-icon layout must also
			// contain this image id.
			ImageView ivIcon = ViewHolder.get(convertView,
					R.id.iv_item_fragment_subclass_icon);
			
			SubClassBean.SubClassItem item = getItem(position);
			if (item != null) {
				if (type == TYPE_ICON) {
					imageLoader.displayImage(item.icon, ivIcon, hotImgOptions);
				} else if (type == TYPE_SMALL_ICON) {
					imageLoader.displayImage(item.small_icon, ivIcon,
							hotImgOptions);
				}else{
					// Cells with no icon hide the image view; since every cell in the adapter has
					// the same type, recycled views need no reset.
					ivIcon.setVisibility(View.GONE);
				}
				TextView tvName = ViewHolder.get(convertView,
						R.id.tv_item_fragment_subclass_name);
				LogCat.i("" + (tvName != null) + type + "=tvName" + item.name + ";");
				tvName.setText(item.name);
			}
			// The listener is attached even when the item is null, with the null passed through to
			// the base-class handler.
			setOnClickListener(convertView, item);
			return convertView;
		}

	}
}
