/*
 * Builds the home screen from a cached or freshly downloaded HomeBean and keeps it current.
 * initView inflates a header and footer around the main pull-to-refresh list and wires a second,
 * hidden recommendation list. It then renders the cached bean, or fetches one when there is none,
 * and also reloads a cached bean when needUpdate() is true. loadData parses the response, stores
 * it in mHomeBean, caches it and calls setContent, which fills the banner pager, the fixed-size
 * grids and the two-column lists. Pulling up on the main list swaps to the recommendation list,
 * and pulling down there swaps back, while a background thread advances the banner every five
 * seconds through mHandler until isLoop is cleared.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullDownListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullUpListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshListViewInvisible;
import com.raltenia.bean.HomeBean;
import com.raltenia.bean.HuaItem;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.HomeActivity;
import com.raltenia.order.R;
import com.raltenia.utils.Constants;
import com.raltenia.utils.DipUtils;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;
import com.raltenia.utils.ToastUtils;
import com.raltenia.utils.ViewHolder;
import com.raltenia.widge.PositionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页的ListView
 */
public class HomeFragment extends BaseFragment implements OnClickListener {
	/**
	 * Keeps the banner auto-scroll thread running; it is cleared in onDestroy or when a posted
	 * step finds isAddActivity() false, and the thread exits at its next loop check after the
	 * current sleep.
	 */
	private boolean isLoop = true;
	/**
	 * Main-thread handler used for the delayed list swaps and for each banner step posted by the
	 * auto-scroll thread; onDestroy removes all of its pending callbacks.
	 */
	private Handler mHandler = new Handler();
	private PullToRefreshListView mPullRefreshListView;
	private ImagesPagerAdapter imagesPagerAdapter;
	LinearLayout llHeadView,llFootView;
	ListView lvHots,lvRecommand;
	PositionBar positionBar;
	ViewPager vpImages;
	LinearLayout llClassesAll,llAboutsAll;
	List<LinearLayout> llClassses,llAbouts;
	List<TextView> tvClasses;
	List<ImageView> ivClasses, ivFeatrues,ivCakesOther,ivGifts,ivAbouts;
	TextView tvSpecialMore;
	ListAdapter hotsAdapter,recommandAdapter;
	HomeBean mHomeBean;
	TextView tvHotsMore,tvCakesMore,tvRecommand,tvMain;
	LinearLayout llCakes0, llCakes1, llCakes2;
	/**
	 * Width and height in pixels applied to every image cell of the two-column lists, computed in
	 * initHeadView.
	 */
	int[] hotItemSize;
	int[] screenSize;
	ImageView ivSearch,ivBackTop;
	private PullToRefreshListViewInvisible mPullRefreshListViewRecommand;
	/**
	 * Set while a home request is in flight so that loadData ignores overlapping calls from
	 * pull-down, reload and the startup check; it is cleared in onFinishActive.
	 */
	private boolean isLoading = false;
	ImageView ivCakes0;
	/**
	 * Makes the banner auto-scroll thread start once, even though setContent runs again after
	 * every successful load.
	 */
	private boolean hasInit=false;
	List<TextView> tvAbouts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * The order matters: screenSize must be set before initHeadView and initFootView, which size
	 * views from it, and both must run before setContent, because setContent indexes the view
	 * lists they fill and the pull-up hint reads tvRecommand.
	 */
	@Override
	protected void initView(View rootView) {
		super.initView(rootView);

		ivBackTop=findImageViewById(rootView, R.id.iv_fragment_home_back_top);

		findViewById(rootView, R.id.v_speech).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (getActivity() instanceof HomeActivity) {
					((HomeActivity) getActivity()).searchBySpeech();
				}
			}
		});

		screenSize = ScreenSizeHelper.getSize(getActivity());
		llHeadView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.headview_fragment_home, null);

		// Header and footer are added to the inner list before any adapter is set, so hot items
		// sit between the banner and class section and the cake, gift and about section.
		mPullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
		lvHots = mPullRefreshListView.getRefreshableView();
		lvHots.addHeaderView(llHeadView);

		// BOTH enables pull-down, which reloads data, and pull-up, which reveals the
		// recommendation list instead of loading more.
		mPullRefreshListView.setMode(Mode.BOTH);

		llFootView =  (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.footview_fragment_home, null);

		lvHots.addFooterView(llFootView);
		// 头布局的
		onClick(llHeadView, R.id.tv_fragment_home_hot_more, Constants.URL_HOT_MORE);
		// foot 跟布局的 3个
		onClick(llFootView, R.id.tv_fragment_home_cakes_more, Constants.URL_CAKE_MORE);
		onClick(llFootView, R.id.tv_fragment_home_special_more, Constants.URL_SPECIAL_MORE);
		onClick(llFootView, R.id.tv_tel, Constants.URL_TEL);

		ivSearch=findImageViewById(rootView, R.id.iv_fragment_home_search);
		ivSearch.setOnClickListener(this);

		/**
		 *  推荐
		 */
		mPullRefreshListViewRecommand = (PullToRefreshListViewInvisible) rootView.findViewById(R.id.pull_refresh_list_recommand);
		lvRecommand = mPullRefreshListViewRecommand.getRefreshableView();

		initHeadView();
		initFootView();

		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				LogCat.i("onPullDownToRefresh");
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.i("huadebug", "onPullUpToRefresh");
				showRecommand();
			}
		});

		// The recommendation list starts hidden; the code shows only one of the two lists at a
		// time.
		mPullRefreshListViewRecommand.setVisibility(View.GONE);
		LinearLayout llHeadViewRecommand = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.headview_fragment_home_recommand, null);
		tvMain=(TextView)llHeadViewRecommand.findViewById(R.id.tv_headview_show_main);
		lvRecommand.addHeaderView(llHeadViewRecommand);

		LinearLayout llFootViewRecommand = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.footview_fragment_home_recommand, null);
		lvRecommand.addFooterView(llFootViewRecommand);

		// Switches the main footer hint between the pull and release prompts while the user pulls
		// up.
		mPullRefreshListView.setOnPullUpListener(new OnPullUpListener() {

			@Override
			public void releaseToRefresh() {
				tvRecommand.setText(getString(R.string.foot_release_to_show));
			}

			@Override
			public void pullToRefresh() {
				tvRecommand.setText(getString(R.string.foot_pull_to_show));
			}
		});

		mPullRefreshListViewRecommand.setOnPullDownListener(new OnPullDownListener() {

			@Override
			public void releaseToRefresh() {
				tvMain.setText(R.string.foot_release_to_back);
			}

			@Override
			public void pullToRefresh() {
				tvMain.setText(R.string.foot_pull_down_back);
			}
		});

		// Finishing a pull-down on the recommendation list returns to the main list.
		mPullRefreshListViewRecommand.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				showMain();
			}
		});

		// A cached bean lets the screen render at once. With no cache, a progress dialog is shown
		// and a full load runs. When needUpdate() is true, the cached content stays on screen
		// while a fresh copy loads.
		mHomeBean = (HomeBean) IOUtil.readObjectFromCache("HomeBean");
		if (mHomeBean == null) {
			showProgressDialog();
			loadData();
		} else {
			LogCat.i("mHomeBean.needUpdate()=" + mHomeBean.needUpdate());
			setContent();
			if (mHomeBean.needUpdate()) {
				loadData();
			}
		}

		lvHots.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Positions 0 and 1 keep the back-to-top button hidden, and any later first
				// position shows it; visibility is set only when it changes.
				if(firstVisibleItem<=1){
					if(ivBackTop.getVisibility()!=View.INVISIBLE){
						ivBackTop.setVisibility(View.INVISIBLE);
					}
				}else{
					if(ivBackTop.getVisibility()!=View.VISIBLE){
						ivBackTop.setVisibility(View.VISIBLE);
					}
				}
			}
		});


		// Scrolls the main list back to position 0, where the scroll listener hides the button
		// again.
		ivBackTop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				lvHots.smoothScrollToPosition(0);
			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
	
	}

	/**
	 * Posted with a 100 ms delay; it resets the header hint, completes the refresh, then hides the
	 * recommendation list and shows the main list and the back-to-top button.
	 */
	private void showMain() {
		mHandler.postDelayed(new Runnable() {

			public void run() {
				tvMain.setText(getString(R.string.foot_pull_down_back));
				mPullRefreshListViewRecommand.onRefreshComplete();
				mPullRefreshListViewRecommand.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
				ivBackTop.setVisibility(View.VISIBLE);
			}
		}, 100);
	}

	/**
	 * Mirror of showMain: after 100 ms it resets the footer hint, ends the pull-up refresh on the
	 * main list and shows the recommendation list, hiding the back-to-top button.
	 */
	private void showRecommand() {
		mHandler.postDelayed(new Runnable() {

			public void run() {
				tvRecommand.setText(getString(R.string.foot_pull_to_show));
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setVisibility(View.GONE);
				mPullRefreshListViewRecommand.setVisibility(View.VISIBLE);
				ivBackTop.setVisibility(View.INVISIBLE);
			}
		}, 100);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the banner thread's loop and drops queued banner steps and list swaps so that none
		// of them run after the fragment is destroyed.
		isLoop = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 初始化head view中的部件
	 */
	private void initHeadView() {

		positionBar = (PositionBar) llHeadView.findViewById(R.id.positionBar);
		vpImages = (ViewPager) findViewById(llHeadView, R.id.vp_fragment_home_images);
		int[] size = screenSize;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vpImages.getLayoutParams();
		// Banner height is screen width scaled by 150/400; for a 1080 px wide screen, 1080 / 400f
		// * 150 = 405 px.
		lp.height = (int) (size[0] / 400f * 150);
		vpImages.setLayoutParams(lp);

		vpImages.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {
				// The pager reports far more pages than images, so the indicator uses the position
				// modulo the image count; with 3 images, page 61 maps to dot 1.
				int i = position % mHomeBean.images.size();
				positionBar.setCurrentPage(i);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// classes
		llClassesAll = findLinearLayoutById(llHeadView, R.id.ll_fragment_home_classes);
		// The five class cells, icons and labels are kept in matching order so that setContent can
		// fill index i of each list from classes.get(i).
		llClassses = new ArrayList<LinearLayout>();
		llClassses.add(findLinearLayoutById(llClassesAll, R.id.ll_fragment_home_class_0));
		llClassses.add(findLinearLayoutById(llClassesAll, R.id.ll_fragment_home_class_1));
		llClassses.add(findLinearLayoutById(llClassesAll, R.id.ll_fragment_home_class_2));
		llClassses.add(findLinearLayoutById(llClassesAll, R.id.ll_fragment_home_class_3));
		llClassses.add(findLinearLayoutById(llClassesAll, R.id.ll_fragment_home_class_4));

		ivClasses = new ArrayList<ImageView>();
		ivClasses.add(findImageViewById(llClassesAll, R.id.iv_fragment_home_class_0));
		ivClasses.add(findImageViewById(llClassesAll, R.id.iv_fragment_home_class_1));
		ivClasses.add(findImageViewById(llClassesAll, R.id.iv_fragment_home_class_2));
		ivClasses.add(findImageViewById(llClassesAll, R.id.iv_fragment_home_class_3));
		ivClasses.add(findImageViewById(llClassesAll, R.id.iv_fragment_home_class_4));
		
		tvClasses = new ArrayList<TextView>();
		tvClasses.add(findTextViewById(llClassesAll, R.id.tv_fragment_home_class_0));
		tvClasses.add(findTextViewById(llClassesAll, R.id.tv_fragment_home_class_1));
		tvClasses.add(findTextViewById(llClassesAll, R.id.tv_fragment_home_class_2));
		tvClasses.add(findTextViewById(llClassesAll, R.id.tv_fragment_home_class_3));
		tvClasses.add(findTextViewById(llClassesAll, R.id.tv_fragment_home_class_4));

		// features
		ivFeatrues = new ArrayList<ImageView>();
		ivFeatrues.add(findImageViewById(llHeadView, R.id.iv_fragment_home_feature_0));
		ivFeatrues.add(findImageViewById(llHeadView, R.id.iv_fragment_home_feature_1));
		ivFeatrues.add(findImageViewById(llHeadView, R.id.iv_fragment_home_feature_2));


		int[] screen = ScreenSizeHelper.getSize(getActivity());
		// Three feature cells share the width left after 2 dp. If dip2px returns 6 on a 1080 px
		// screen, width is (1080 - 6) / 3 = 358 and height is (int)(358 / 124f * 150) = 433.
		int itemWidth = (screen[0] - DipUtils.dip2px(getActivity(), 2)) / 3;
		int itemHeight = (int)(itemWidth/124f*150);
		for (int i = 0; i < ivFeatrues.size(); i++) {
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) ivFeatrues.get(i).getLayoutParams();
			lp1.width = itemWidth;
			lp1.height = itemHeight;
			ivFeatrues.get(i).setLayoutParams(lp1);
		}
		// hots
		hotItemSize = new int[2];
		// The array returned by getSize is overwritten in place with the hot cell size.
		hotItemSize = ScreenSizeHelper.getSize(getActivity());
		// Two cells per row after subtracting 24 dp. With 72 px for 24 dp on a 1080 px screen,
		// width is (1080 - 72) / 2 = 504 and height is (int)(504 / 135f * 150) = 560.
		hotItemSize[0] = (hotItemSize[0] - DipUtils.dip2px(getActivity(), 24)) / 2;
		hotItemSize[1] = (int)(hotItemSize[0]/135f*150);

	}

	private void initFootView() {

		ivCakes0 = (ImageView) llFootView.findViewById(R.id.iv_fragment_home_cakes_0);
		LinearLayout.LayoutParams lpCakes0 = (LinearLayout.LayoutParams) ivCakes0.getLayoutParams();
		// The large cake image keeps a 150/625 ratio to screen width; 1080 / 625f * 150 gives 259
		// px.
		lpCakes0.height = (int) (screenSize[0] / 625.0f * 150);
		ivCakes0.setLayoutParams(lpCakes0);

		ivCakesOther = new ArrayList<ImageView>();
		llCakes0 = findLinearLayoutById(llFootView, R.id.ll_fragment_home_cakes_0);
		llCakes1 = findLinearLayoutById(llFootView, R.id.ll_fragment_home_cakes_1);
		llCakes2 = findLinearLayoutById(llFootView, R.id.ll_fragment_home_cakes_2);
		// Every child of the three cake rows is cast to ImageView and appended in row order, and
		// that order decides which cakes entry each view receives in setContent.
		int i=0;
		for (i = 0; i < llCakes0.getChildCount(); i++) {
			ivCakesOther.add((ImageView) llCakes0.getChildAt(i));
		}
		for (i = 0; i < llCakes1.getChildCount(); i++) {
			ivCakesOther.add((ImageView) llCakes1.getChildAt(i));
		}
		
		for (i = 0; i < llCakes2.getChildCount(); i++) {
			ivCakesOther.add((ImageView) llCakes2.getChildAt(i));
		}

		for(i=0;i<ivCakesOther.size();i++){
			LinearLayout.LayoutParams lpCakeOther = (LinearLayout.LayoutParams) ivCakesOther.get(i).getLayoutParams();
			// Each small cake image takes a third of the screen width, with height scaled by
			// 110/248; for 1080 px that is 360 by 159.
			lpCakeOther.width =(int)(screenSize[0] / 3f);
			lpCakeOther.height = (int) (lpCakeOther.width / 248.0f * 110);
			ivCakesOther.get(i).setLayoutParams(lpCakeOther);	
		}
		
		// Gift images are looked up with the same ids as the header features but inside the
		// footer, so they are separate views; they get the same size formula.
		ivGifts = new ArrayList<ImageView>();
		ivGifts.add(findImageViewById(llFootView, R.id.iv_fragment_home_feature_0));
		ivGifts.add(findImageViewById(llFootView, R.id.iv_fragment_home_feature_1));
		ivGifts.add(findImageViewById(llFootView, R.id.iv_fragment_home_feature_2));

		int[] screen = ScreenSizeHelper.getSize(getActivity());
		int itemWidth = (screen[0] - DipUtils.dip2px(getActivity(), 2)) / 3;
		int itemHeight = (int)(itemWidth/124f*150);
		for (i = 0; i < ivGifts.size(); i++) {
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) ivGifts.get(i).getLayoutParams();
			lp1.width = itemWidth;
			lp1.height = itemHeight;
			ivGifts.get(i).setLayoutParams(lp1);
		}
		
		
		llAboutsAll=findLinearLayoutById(llFootView, R.id.ll_fragment_home_abouts);
		llAbouts = new ArrayList<LinearLayout>();
		llAbouts.add(findLinearLayoutById(llAboutsAll, R.id.ll_fragment_home_about_0));
		llAbouts.add(findLinearLayoutById(llAboutsAll, R.id.ll_fragment_home_about_1));
		llAbouts.add(findLinearLayoutById(llAboutsAll, R.id.ll_fragment_home_about_2));
		llAbouts.add(findLinearLayoutById(llAboutsAll, R.id.ll_fragment_home_about_3));
		ivAbouts = new ArrayList<ImageView>();
		ivAbouts.add(findImageViewById(llAboutsAll, R.id.iv_fragment_home_about_0));
		ivAbouts.add(findImageViewById(llAboutsAll, R.id.iv_fragment_home_about_1));
		ivAbouts.add(findImageViewById(llAboutsAll, R.id.iv_fragment_home_about_2));
		ivAbouts.add(findImageViewById(llAboutsAll, R.id.iv_fragment_home_about_3));
		tvAbouts = new ArrayList<TextView>();
		tvAbouts.add(findTextViewById(llAboutsAll, R.id.tv_fragment_home_about_0));
		tvAbouts.add(findTextViewById(llAboutsAll, R.id.tv_fragment_home_about_1));
		tvAbouts.add(findTextViewById(llAboutsAll, R.id.tv_fragment_home_about_2));
		tvAbouts.add(findTextViewById(llAboutsAll, R.id.tv_fragment_home_about_3));

		// Footer hint that the pull-up listener updates and showRecommand resets.
		tvRecommand = findTextViewById(llFootView, R.id.tv_footview_show_recommand);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home;
	}

	/**
	 * The progress dialog is shown only when nothing is on screen yet; with a cached bean the
	 * reload runs quietly behind the old content.
	 */
	private void loadData() {
		if (!isLoading) {
			if (mHomeBean == null) {
				showProgressDialog();
			}
			isLoading = true;
			HashMap<String, String> params = new HashMap<String, String>();
			HuaHttpClient.get(getBaseActivity(), "http://app.shop.example/api/index/", null, new HuaResponseHandler() {

				@Override
				public void onSuccessActive(int arg0, String content) {
					LogCat.i("home bean content = " + content);
					// A null bean from getBean counts as a failure without a toast, because the
					// request itself succeeded.
					HomeBean	bean = HomeBean.getBean(content);
					if (bean != null) {
						mHomeBean = bean;
						// Stamps the fresh bean with initUpdateTime before it is cached; on the
						// next startup the cached copy's needUpdate() decides whether to reload.
						mHomeBean.initUpdateTime();
						setContent();
						IOUtil.saveObject2Cache(mHomeBean, "HomeBean");
						closeProgressDialog();
					} else {
						onLoadFailure(false);
					}
				}

				@Override
				public void onFailureActive(int arg0, String content, Throwable arg3) {
					// A network failure always toasts and, if no bean has been shown, offers the
					// reload dialog.
					onLoadFailure(true);
				}

				// Runs after either outcome, ending any pull-down animation and clearing isLoading
				// so the next pull can load again.
				@Override
				public void onFinishActive() {
					super.onFinishActive();
					if (mPullRefreshListView.isRefreshing()) {
						mPullRefreshListView.onRefreshComplete();
					}
					isLoading = false;
				}
			});
		}
	}

	/**
	 * Each section is filled only when its list has exactly as many entries as the fixed views it
	 * targets: 5 classes, 3 features, 10 cakes, 3 gifts and 4 abouts. Other counts leave that
	 * section as it was. Any exception is caught and printed, so a failure part-way leaves the
	 * later sections unfilled.
	 */
	private void setContent() {
		try {
			if (mHomeBean != null) {
				// A new pager adapter is set on every load and the pager is reset to page 0. The
				// adapter is installed only when images is non-empty, so its modulo never divides
				// by zero.
				if (getListCount(mHomeBean.images) > 0) {
					// 图片
					imagesPagerAdapter = new ImagesPagerAdapter();
					vpImages.setAdapter(imagesPagerAdapter);
					vpImages.setCurrentItem(0, false);
					positionBar.setPageCount(mHomeBean.images.size());
					positionBar.setCurrentPage(0);
					if (!hasInit) {
						hasInit=true;
						new Thread(new Runnable() {

							public void run() {
								// The background thread only sleeps and posts; all view work
								// happens in the posted Runnable on the main thread.
								while (isLoop) {
									SystemClock.sleep(5000);
									mHandler.post(new Runnable() {
										public void run() {
											if(!isAddActivity()){
												isLoop=false;
												return;
											}
											if (mHomeBean == null || mHomeBean.images == null||mHomeBean.images.size()==0) {
												return;
											}
											// 判断当前Activity是否需要滚动banner
											try {
                                                // If the activity is not a HomeActivity, the cast
                                                // throws, the exception is ignored, and the banner
                                                // still advances.
                                                if(!((HomeActivity)getBaseActivity()).isNeedChangerBanner()){
                                                    return;
                                                }
                                            }catch (Exception ignored) {}
											// The adapter reports size * 40 pages. When the next
											// page would reach size * 35, the pager jumps without
											// animation to getCount() / 2; with 3 images, reaching
											// 105 jumps to 60, and 60 % 3 = 0 shows the first
											// image again.
											int i = vpImages.getCurrentItem() + 1;
											if (i == mHomeBean.images.size() * 35) {
												i = imagesPagerAdapter.getCount()/2;
												vpImages.setCurrentItem(i, false);
											} else {
												vpImages.setCurrentItem(i);
											}
										}
									});
								}
							}
						}).start();
					}
				}
				// Class cells, icons and labels are filled by index, and each cell's click is
				// bound to its item.
				if (getListCount(mHomeBean.classes) == 5) {

					for (int i = 0; i < mHomeBean.classes.size(); i++) {
						HuaItem item = mHomeBean.classes.get(i);
						imageLoader.displayImage(item.image, ivClasses.get(i), hotImgOptions);
						tvClasses.get(i).setText(item.name);
						Log.e("listdebug", "item name---->" + item.name);
						setOnClickListener(llClassses.get(i), item);
					}
				}

				if (getListCount(mHomeBean.features) == 3) {
					for (int i = 0; i < mHomeBean.features.size(); i++) {// 3
						HuaItem item = mHomeBean.features.get(i);
						imageLoader.displayImage(item.image, ivFeatrues.get(i), hotImgOptions);
						setOnClickListener(ivFeatrues.get(i), item);
					}
				}

				// The hot adapter is created once; later loads hand it the new list through
				// updateDatas.
				if (getListCount(mHomeBean.hots) > 0) {
					if (hotsAdapter == null) {
						hotsAdapter = new ListAdapter(mHomeBean.hots);
						lvHots.setAdapter(hotsAdapter);
					} else {
						hotsAdapter.updateDatas(mHomeBean.hots);
					}
				}

				// cakes.get(0) goes to the large image and cakes 1 to 9 go to the small images in
				// row order, so the footer rows must hold at most nine image children.
				if (getListCount(mHomeBean.cakes) == 10) {
					imageLoader.displayImage(mHomeBean.cakes.get(0).image, ivCakes0, hotImgOptions);
					setOnClickListener(ivCakes0, mHomeBean.cakes.get(0));
					Log.i("huadebug","ivCakesOther.size():"+ivCakesOther.size());
					Log.i("huadebug","mHomeBean.cakes:"+ mHomeBean.cakes.size());
					for (int i = 0; i < ivCakesOther.size(); i++) {// 9个
						imageLoader.displayImage(mHomeBean.cakes.get(i + 1).image, ivCakesOther.get(i),
								hotImgOptions);
						setOnClickListener(ivCakesOther.get(i), mHomeBean.cakes.get(i + 1));
					}
				}

				if (getListCount(mHomeBean.gifts) == 3) {
					for (int i = 0; i < mHomeBean.gifts.size(); i++) {
						HuaItem item = mHomeBean.gifts.get(i);
						imageLoader.displayImage(item.image, ivGifts.get(i), hotImgOptions);
						setOnClickListener(ivGifts.get(i), item);
					}
				}

				if(getListCount(mHomeBean.about)==4){
					for (int i = 0; i < mHomeBean.about.size(); i++) {
						HuaItem item = mHomeBean.about.get(i);
						imageLoader.displayImage(item.image, ivAbouts.get(i), hotImgOptions);
						tvAbouts.get(i).setText(item.name);
						setOnClickListener(ivAbouts.get(i), item);
					}

				}
				
				// Ends any pull-down refresh and brings back the main list, not the recommendation
				// list, once new content arrives.
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListViewRecommand.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
				if(getListCount(mHomeBean.recommend) > 0) {
					if(recommandAdapter == null) {
						recommandAdapter = new ListAdapter(mHomeBean.recommend);
						lvRecommand.setAdapter(recommandAdapter);
					}else {
						recommandAdapter.updateDatas(mHomeBean.recommend);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Handles only the search icon; other ids fall through the switch and are ignored.
	 */
	public void onClick(View v) {
		switch(v.getId()){
	   case R.id.iv_fragment_home_search:
		   search();
			break;
		}
	}

	private void search() {
		BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_SEARCH);
	}
	

	/**
	 * 服务器不可用
	 *
	 * @param isToast
	 */
	private void onLoadFailure(boolean isToast) {
		// The toast appears only for network failures. The reload dialog appears only when nothing
		// has been shown yet, so a failed background refresh keeps the cached content.
		if (isToast) {
			ToastUtils.showMsg(getActivity(), R.string.network_unavailable);
		}
		if (mHomeBean == null) {
			showProgressDialogFailure(new OnReload() {

				public void onReload() {
					loadData();
				}
			});
		}
	}

	/**
	 * Feeds the banner pager a page count many times the image count so that swipes and
	 * auto-scroll can keep moving forward, with each page index mapped back to an image by modulo.
	 */
	private class ImagesPagerAdapter extends PagerAdapter {

		public int getCount() {
			int count=0;
			if(mHomeBean.images!=null) {
				count=mHomeBean.images.size() * 40;
			}
			return	count;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public Object instantiateItem(ViewGroup container, final int position) {
			// With 3 images, page 62 shows image 2, and a click on it passes that image's item to
			// onItemClick.
			final int realPosition = position % mHomeBean.images.size();// 实际
			// 应该显示 的位置
			View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_fragment_home_image,
					container, false);
			ImageView photo = (ImageView) view.findViewById(R.id.photo);
			imageLoader.displayImage(mHomeBean.images.get(realPosition).image, photo, hotImgOptions);
			
			container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			photo.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					onItemClick(mHomeBean.images.get(realPosition));
				}
			});
			return view;
		}

		/**
		 * POSITION_NONE makes the pager discard and rebuild its existing pages whenever it is told
		 * its data changed.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Shows items two per row and serves both the hot and recommendation lists; getItem and
	 * getItemId carry no data, and clicks are bound per cell in getView.
	 */
	private class ListAdapter extends BaseAdapter {

		private List<HuaItem> items;

		public ListAdapter(List<HuaItem> items) {
			this.items = items;
		}

		/**
		 * Replaces the list reference and redraws; the row count is then recomputed from the new
		 * list.
		 */
		public void updateDatas(List<HuaItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		/**
		 * Rounds up so that an odd count still gets a last row; 5 items give 3 rows.
		 */
		public int getCount() {
			return (int) Math.ceil(getListCount(items) / 2f);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in; ViewHolder.get then finds
			// the child views inside it.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_home_hots, null);
			}
			ImageView iv0 = (ImageView) ViewHolder.get(convertView, R.id.iv_item_fragment_home_hots_0);
			TextView tvName0 = (TextView) ViewHolder.get(convertView, R.id.tv_item_fragment_home_hots_name_0);
			TextView tvprice0 = (TextView) ViewHolder.get(convertView, R.id.tv_item_fragment_home_hots_price_0);


			ImageView iv1 = (ImageView) ViewHolder.get(convertView, R.id.iv_item_fragment_home_hots_1);
			TextView tvName1 = (TextView) ViewHolder.get(convertView, R.id.tv_item_fragment_home_hots_name_1);
			TextView tvprice1 = (TextView) ViewHolder.get(convertView, R.id.tv_item_fragment_home_hots_price_1);

			// Row n shows items 2n and 2n + 1; the left item always exists because getCount never
			// yields a row past the last item.
			HuaItem item0 = items.get(position * 2);
			imageLoader.displayImage(item0.image, iv0, hotImgOptions);
			tvName0.setText(item0.name);
			tvprice0.setText(item0.price);
			LinearLayout ll0 = (LinearLayout) ViewHolder.get(convertView, R.id.ll_item_fragment_home_hots_0);
			LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) iv0.getLayoutParams();
			// Layout params are reassigned only when the size differs, so recycled rows that
			// already match skip a layout request.
			if (lp0.width != hotItemSize[0] || lp0.height != hotItemSize[1]) {
				lp0.width = hotItemSize[0];
				lp0.height = hotItemSize[1];
				iv0.setLayoutParams(lp0);
			}
			LinearLayout ll1 = (LinearLayout) ViewHolder.get(convertView, R.id.ll_item_fragment_home_hots_1);
			setOnClickListener(ll0, item0);
			// With an odd count the last row has no right item, so that cell is made INVISIBLE. A
			// recycled row hidden this way is made visible again when it is reused for a full row.
			if (items.size() <= position * 2 + 1) {
				ll1.setVisibility(View.INVISIBLE);
			} else {
				ll1.setVisibility(View.VISIBLE);
				HuaItem item1 = items.get(position * 2 + 1);
				imageLoader.displayImage(item1.image, iv1, hotImgOptions);
				tvName1.setText(item1.name);
				tvprice1.setText(item1.price);
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) iv1.getLayoutParams();
				if (lp1.width != hotItemSize[0] || lp1.height != hotItemSize[1]) {
					lp1.width = hotItemSize[0];
					lp1.height = hotItemSize[1];
					iv1.setLayoutParams(lp1);
				}
				setOnClickListener(ll1, item1);
			}
			return convertView;
		}
	}
}
