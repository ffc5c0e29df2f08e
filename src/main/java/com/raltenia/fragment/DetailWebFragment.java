/*
 * Hosts a web page with a title bar, a bottom tab bar and two overlays: a "more" menu and a
 * browsing-history list. newInstance stores the URL and a flag in the arguments, and onCreate
 * reads them back. initView wires the buttons, and onPageFinished then sets their visibility for
 * each page from its URL and lastUrl. Sharing and the city picker call JavaScript functions in
 * mWebView, and setCity shows a city passed back in an action string. The history overlay fetches
 * records on a background thread and feeds HistroyAdapter through mRecordBean.
 */
package com.raltenia.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenia.bean.HuaItem;
import com.raltenia.bean.SearchRecordBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.order.HomeActivity;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.R;
import com.raltenia.utils.BottomTabhelper;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.HttpUrlConnectionUtils;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * 详情页
 */
public class DetailWebFragment extends WebFragment implements View.OnClickListener {

    /**
     * The URL and isFromWithScheme go into the arguments bundle and survive recreation.
     */
    public static DetailWebFragment newInstance(String url, boolean isFromWithScheme) {
        DetailWebFragment f = new DetailWebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("isFromWithScheme", isFromWithScheme);
        f.setArguments(args);
        // Also set on the field so the flag holds before onCreate runs; onCreate reads it again
        // from the arguments.
        f.isFromWithScheme = isFromWithScheme;
        return f;
    }

    @Override
    public void showTitle(String title) {
        super.showTitle(title);
        Log.i("huadebug","show title =====>  "+title);
        // tvTitle is assigned in initView, so a title that arrives before the view exists is
        // passed to super but not shown here.
        if(tvTitle!=null){
            tvTitle.setText(title);
        }
    }

    /**
     * Its children are cleared in removeWebview.
     */
    protected RelativeLayout rlMain;

    private LinearLayout llTabs;
    ImageView ivBack;
    ImageView ivHistroy;
    ImageView ivHome;
    ImageView ivMore;
    LinearLayout llBackClass;
    LinearLayout llBackHome;
    View llLoading;
    LinearLayout llShare;

    private LinearLayout llTabHome;
    private LinearLayout llTabClass;
    private LinearLayout llTabShare;
    LinearLayout llSelectedCity;
    TextView tvCity;
    private ListView lvHistroy;
    private TextView tvTitle;
    SearchRecordBean mRecordBean;
    View rlFrontHistroy;
    View vFront;
    View vFrontBg;
    View vFrontHistroy;
    View vPayList;

    /**
     * When true, gobackOrfinish opens HomeActivity instead of using the inherited back behaviour.
     */
    private boolean isFromWithScheme = false;
    /**
     * Created the first time history records arrive; later results only notify it.
     */
    HistroyAdapter mhHistroyAdapter = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the url keeps its inherited value and the flag stays false.
        if (getArguments() != null) {
            url = getArguments().getString("url");
            isFromWithScheme = getArguments().getBoolean("isFromWithScheme");
        }
        Log.i("huadebug","====detail webfragment oncreate url:"+url);
        LogCat.i("step5 url = " + url);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_detail;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        rlMain = findRelativeLayoutById(rootView, R.id.rl_main);
        llTabs = findLinearLayoutById(rootView, R.id.ll_fragment_detail_tabs);
        ivBack = findImageViewById(rootView, R.id.iv_back);
        lvHistroy = findListViewById(rootView, R.id.lv_fragment_detail_histroy);
        llBackHome = findLinearLayoutById(rootView, R.id.ll_fragment_detail_tab_home);
        llBackHome.setOnClickListener(this);
        tvTitle = findTextViewById(rootView, R.id.tv_fragment_detail_title);
        llBackClass = findLinearLayoutById(rootView, R.id.ll_fragment_detail_tab_classes);
        llBackClass.setOnClickListener(this);

        llShare = findLinearLayoutById(rootView, R.id.ll_fragment_detail_tab_share);
        llShare.setOnClickListener(this);


        // Spinner shown while history records load.
        llLoading = findViewById(rootView, R.id.rl_loading);
        if (ivBack != null) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gobackOrfinish();
                }
            });
        }
        llTabShare = findLinearLayoutById(rootView, R.id.ll_fragment_detail_tab_share);
        llTabClass = findLinearLayoutById(rootView, R.id.ll_fragment_detail_tab_classes);
        llTabHome = findLinearLayoutById(rootView, R.id.ll_fragment_detail_tab_home);
        ivMore = findImageViewById(rootView, R.id.iv_fragment_detail_more);
        vFrontBg = findViewById(rootView, R.id.rl_fragment_front_bg_more);
        // The "more" overlay starts hidden; tapping vFront closes it again.
        vFrontBg.setVisibility(View.GONE);
        vFront = findViewById(rootView, R.id.v_fragment_front_bg_more);

        ivHome = findImageViewById(rootView, R.id.iv_fragment_detail_tab_home);
        // The home icon is redrawn with the default bottom-tab colour.
        Bitmap home = BitmapFactory.decodeResource(getResources(), R.drawable.tab_home);
        ivHome.setImageDrawable(BottomTabhelper.createnewDrawableWithColor(home, getResources().getColor(R.color.nav_bottom_tab_default)));
        llTabs.setVisibility(View.VISIBLE);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On pages whose lastUrl carries the share marker, the button shares at once.
                // Otherwise it opens the menu and hides the history overlay, so only one overlay
                // shows at a time.
                if (lastUrl != null && lastUrl.contains("app_navigationitem=share")) {
                    getShareInfo();
                } else {
                    vFrontBg.setVisibility(View.VISIBLE);
                    rlFrontHistroy.setVisibility(View.GONE);
                }
            }
        });
        vFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vFrontBg.setVisibility(View.GONE);
            }
        });

        vPayList = findViewById(rootView, R.id.tv_fragment_detail_list);
        // Hidden until onPageFinished sees the balance-fill page; a tap opens the order list
        // through onItemClick.
        vPayList.setVisibility(View.GONE);
        vPayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick("http://app.storefront.example/Member/Order/Index/");
            }
        });
        rlFrontHistroy = findViewById(rootView, R.id.rl_fragment_front_bg_histroy);
        vFrontHistroy = findViewById(rootView, R.id.v_fragment_front_bg_histroy);
        rlFrontHistroy.setVisibility(View.GONE);
        ivHistroy = findImageViewById(rootView, R.id.iv_fragment_detail_histroy);
        // Initial state from the starting URL: only URLs containing "/product/" show the "more"
        // and history buttons. INVISIBLE keeps their layout space, and onPageFinished redoes this
        // for each page.
        if (url==null|| !url.contains("/product/")) {
            ivMore.setVisibility(View.INVISIBLE);
            ivHistroy.setVisibility(View.INVISIBLE);
        }

        ivHistroy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening history closes the "more" menu and refetches the records on every tap.
                rlFrontHistroy.setVisibility(View.VISIBLE);
                vFrontBg.setVisibility(View.GONE);
                loadRecordData();
            }
        });
        vFrontHistroy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                rlFrontHistroy.setVisibility(View.GONE);
            }
        });
        llSelectedCity = findLinearLayoutById(rootView, R.id.ll_city_selected);
        tvCity = findTextViewById(rootView, R.id.tv_city_selected);
        if (llSelectedCity != null) {
            llSelectedCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the page's ShowCity function to open its city picker.
                    mWebView.loadUrl("javascript:ShowCity();");
                }
            });
        }


    }

    @Override
    protected void onPageFinished(String url) {
        super.onPageFinished(url);
        Log.i("huadebug","=====onPageFinished========");
        // Nothing is updated unless isAddActivity() returns true. For example, a "/product/12"
        // page whose lastUrl lacks the share marker shows both buttons with the system "more"
        // icon. A share-marked lastUrl makes "more" visible with the share icon even on a
        // non-product page.
        if (isAddActivity()) {

            if (url != null && url.contains("/product/")) {
                ivMore.setVisibility(View.VISIBLE);
                ivHistroy.setVisibility(View.VISIBLE);

            } else {
                ivMore.setVisibility(View.INVISIBLE);
                ivHistroy.setVisibility(View.INVISIBLE);
            }


            // The share check looks at the inherited lastUrl, not at the url parameter.
            if (url != null && lastUrl != null && lastUrl.contains("app_navigationitem=share")) {
                ivMore.setVisibility(View.VISIBLE);
                ivMore.setImageResource(R.drawable.share);
            } else {
                ivMore.setImageResource(android.R.drawable.ic_menu_more);
            }



            // Each branch sets an explicit state, so leaving a matching page hides the pay-list
            // button and the city selector again.
            if (url != null && url.startsWith("http://app.storefront.example/Member/Payment/BalanceFill")) {
                vPayList.setVisibility(View.VISIBLE);
            } else {
                vPayList.setVisibility(View.GONE);
            }
            if (llSelectedCity != null && url != null && url.contains("app_navigationitem=cityselector")) {
                llSelectedCity.setVisibility(View.VISIBLE);
            } else if (llSelectedCity != null) {
                llSelectedCity.setVisibility(View.GONE);
            }


        }
    }

    @Override
    protected void setCity(String url){
        if(url!=null){
            // Strips the action prefix and URL-decodes the rest as UTF-8;
            // "action:setCity:New%20York" becomes "New York".
            String encodedCity =url.replace("action:setCity:","");
            try {
                String city = URLDecoder.decode(encodedCity,"utf-8");
                tvCity.setText(city);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String addUserNameForUrl(String url) {

        // Delegates unchanged to the inherited implementation.
        return super.addUserNameForUrl(url);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The share tab uses the same path as the "more" button on share pages.
            case R.id.ll_fragment_detail_tab_share:
                getShareInfo();
                break;
            case R.id.ll_fragment_detail_tab_classes:
                // The class and home tabs send a broadcast carrying the tab index instead of
                // switching tabs here.
                backMainActivityByTabIndex(HomeActivity.FRAGMENT_TYPE_CLASS);
                break;
            case R.id.ll_fragment_detail_tab_home:
                backMainActivityByTabIndex(HomeActivity.FRAGMENT_TYPE_HOME);
                break;


        }
    }

    private void getShareInfo() {
        Log.i("huadebug","getShareInfo");
        // Closes the "more" menu, then calls the page's getShareInfoAZ function.
        vFrontBg.setVisibility(View.GONE);
        mWebView.loadUrl("javascript:getShareInfoAZ();");
    }


    private void backMainActivityByTabIndex(int index) {
        BroadcastSender.sendTabBackBroadcast(getActivity(), index);
    }


    /***
     * 加载历史记录
     */
    private void loadRecordData() {
        // The spinner shows first. The URL gets the HuaHttpClient parameters through
        // LoginActivity.initUrl, the fetch runs on a background thread, and parsing happens back
        // on the main thread.
        llLoading.setVisibility(View.VISIBLE);


        String url = "http://app.storefront.example/api/search_record/";


        HashMap<String, Object> params = new HashMap<String, Object>();
        params = HuaHttpClient.addParams(getBaseActivity(), params);
        url = LoginActivity.initUrl(getBaseActivity(), url, params);
        // A final copy is needed so the anonymous AsyncTask can capture it.
        final String path = url;
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {


                return HttpUrlConnectionUtils.getRespones(getBaseActivity(), path);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // If the fragment is no longer attached, the result is dropped and the spinner is
                // left as it is.
                if (isAddActivity()) {
                    try {

                        // A result that is not a String throws here, and the catch below turns
                        // that into the error display, as it does for a failed parse.
                        String content = (String) result;

                        SearchRecordBean bean = SearchRecordBean.getBean(content);
                        LogCat.i(bean + "=content=" + content);
                        if (bean != null) {
                            // The new bean replaces the old one; showRecordData then creates the
                            // adapter or notifies it.
                            mRecordBean = bean;
                            showRecordData();
                        } else {
                            showErrorOnFailure();
                        }


                    } catch (Exception e) {
                        showErrorOnFailure();
                    }
                    llLoading.setVisibility(View.GONE);
                }

            }
        };
        task.execute();

    }

    private void showRecordData() {
        if (mhHistroyAdapter == null) {
            mhHistroyAdapter = new HistroyAdapter();
            lvHistroy.setAdapter(mhHistroyAdapter);
        } else {
            mhHistroyAdapter.notifyDataSetChanged();
        }


    }


    @Override
    protected void removeWebview() {
        // The inherited teardown runs first. The web view is stopped and destroyed only when
        // rlMain exists, and exceptions are ignored so teardown does not stop.
        super.removeWebview();

        try {

            if (rlMain != null) {
                rlMain.removeAllViews();
                if (mWebView != null) {

                    mWebView.removeAllViews();
                    mWebView.stopLoading();
                    mWebView.destroy();
                }

            }
        } catch (Exception e) {

        }
    }

    @Override
    public void gobackOrfinish() {

        // For scheme launches, HomeActivity is started and the host activity is finished, instead
        // of using the inherited back handling.
        if(isFromWithScheme){

            Intent intent = new Intent(getActivity(),HomeActivity.class);

            startActivity(intent);

            getActivity().finish();

        }else{
            super.gobackOrfinish();
        }
    }

    private class HistroyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count=0;
            if (mRecordBean != null) {
                // getListCount gives the size of datas; with no bean the count stays 0.
                count = getListCount(mRecordBean.datas);
            }
            return count;
        }

        @Override
        public HuaItem getItem(int position) {

                // Assumes mRecordBean is set, which holds whenever getCount returned more than
                // zero.
                return mRecordBean.datas.get(position);

        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_detail_histroy, null);
            }
            TextView tvName = (TextView) ViewHolder.get(convertView, R.id.tv_item_fragment_detail_histroy_name);
            final HuaItem item = getItem(position);
            tvName.setText(item.name);
            TextView tvPrice = (TextView) ViewHolder.get(convertView, R.id.tv_item_fragment_detail_histroy_price);
            // The price is shown after a currency sign.
            tvPrice.setText("￥"+item.price);
            ImageView ivIcon = (ImageView) ViewHolder.get(convertView, R.id.iv_item_fragment_detail_histroy);
            // The image loads through the inherited imageLoader with hotImgOptions.
            imageLoader.displayImage(item.image, ivIcon, hotImgOptions);
            LogCat.i("position=" + position);
            // The listener is set again on every bind, so a recycled row opens the item it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(item);

                }
            });
            return convertView;
        }

    }
}
