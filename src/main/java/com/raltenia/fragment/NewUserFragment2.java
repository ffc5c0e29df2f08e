/*
 * Shows the account page: a banner, a logged-in or logged-out panel, order shortcuts with pending
 * badges, a VIP label and a grid of menu entries. initView wires the views, restores the cached
 * UserInfoBean and menu FindBean, and either fetches the menu or draws the cached one. onResume
 * and onSelectedActive both run checkIfLogin, which swaps the panels. When logged in, it also
 * loads account info through a WebView whose JavaScript bridge parses the text, caches it and
 * calls resetInfo. mBean and menuBean are shared across these paths and are both written back
 * through IOUtil's cache.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenia.ViewHolder.MineMenuAdapter;
import com.raltenia.ViewHolder.OnMenuClickListener;
import com.raltenia.bean.FindBean;
import com.raltenia.bean.UserInfoBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.PayFragmentActivity;
import com.raltenia.order.R;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;
import com.raltenia.widge.CircleImageView;
import com.raltenia.widge.GridItemDecoration;
import com.raltenia.widge.WrappableGridLayoutManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用戶Fragment
 */
public class NewUserFragment2 extends BaseFragment implements View.OnClickListener,OnMenuClickListener {

    /**
     * Keeps loadData to one menu request at a time; onFinishActive clears it.
     */
    private boolean isLoading = false;
    /**
     * Menu groups for the grid, read in initView and saved in loadData under
     * "user_fragment_menu_file_name_V1"; both places must use the same key.
     */
    private FindBean menuBean;
    View ll_managerAddr;
    TextView tvName;
    LinearLayout llLogined, llNotLogined;
    RelativeLayout llBanner;
    /**
     * Latest account info. It is null when logged out, which makes resetInfo hide every badge and
     * show the ordinary-member look.
     */
    UserInfoBean mBean;

    int[] screenSize;
    private RecyclerView menuContent;
    private CircleImageView head_img;
    ImageView ivVip;
    TextView tvVip;
    View vWaitPay, vWaitReceive, vWaitComment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_new2;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        head_img = (CircleImageView) findViewById(rootView, R.id.head_img);
        llBanner = findRelativeLayoutById(rootView, R.id.ll_fragment_user_banner);
        LinearLayout.LayoutParams lpBanner = (LinearLayout.LayoutParams) llBanner.getLayoutParams();
        screenSize = ScreenSizeHelper.getSize(getActivity());
        // Banner height is 420/1125 of screenSize[0]. For example, 1080 gives 1080*420/1125 =
        // 403.2, truncated to 403.
        lpBanner.height = (int) (screenSize[0] * 420f / 1125);
        llBanner.setLayoutParams(lpBanner);
        llLogined = findLinearLayoutById(rootView, R.id.ll_fragment_user_logined);
        llNotLogined = findLinearLayoutById(rootView, R.id.ll_fragment_user_not_logined);
        llNotLogined.setOnClickListener(this);
        ll_managerAddr = findViewById(rootView, R.id.ll_managerAddr);
        tvName = findTextViewById(rootView, R.id.tv_fragment_user_name);
        vWaitPay = findViewById(rootView, R.id.tv_fragment_user_payment_new);
        vWaitReceive = findViewById(rootView, R.id.tv_fragment_user_receive_new);
        vWaitComment = findViewById(rootView, R.id.tv_fragment_user_evaluate_new);

        menuContent = (RecyclerView) findViewById(rootView,R.id.ll_fragment_menu_content);
        menuContent.setLayoutManager(new WrappableGridLayoutManager(getActivity(),4));
        float scale = getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels with rounding. For example, density 3.0 gives 2*3.0+0.5 = 6.5,
        // cast to 6 px of grid spacing.
        int px = (int) (2 * scale + 0.5f);
        // The column count 4 here has to match the 4 given to the layout manager above.
        menuContent.addItemDecoration(new GridItemDecoration(4,px));
        tvVip = findTextViewById(rootView, R.id.tv_fragment_user_type);
        ivVip = findImageViewById(rootView, R.id.iv_fragment_user_type);

        ll_managerAddr.setOnClickListener(this);

        // 待付款，待收货，待评价，全部订单
        onClick(rootView, R.id.rl_fragment_user_payment, "http://appok.flowershop.example/Member/Order/Index?cat=dfk", true);
        onClick(rootView, R.id.ll_fragment_user_receive, "http://appok.flowershop.example/Member/Order/Index?cat=jrps", true);
        onClick(rootView, R.id.rl_fragment_user_evaluate, "http://appok.flowershop.example/Member/Order/Index?cat=dpj", true);
        onClick(rootView, R.id.rl_fragment_user_orders, "http://appok.flowershop.example/Member/Order/Index/", true);
        findViewById(rootView, R.id.tv_fragment_user_more).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				System.out.println("===============================================");
				BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_SETTING);
			}
        	
        });

        // Restores the account info that getUserInfo saved under the same getFragmentKey() key, so
        // resetInfo has data before a fresh request returns.
        mBean = (UserInfoBean) IOUtil.readObjectFromCache(getFragmentKey());
        menuBean = IOUtil.readObjectFromCache("user_fragment_menu_file_name_V1",FindBean.class);

        // A missing or stale menu triggers a network load. showContent then runs from loadData's
        // finish callback, so an older cached menu is still drawn if the request fails.
        if(menuBean==null||menuBean.needUpdate()){
            loadData();
        }else{
        	showContent();
        }
    }

    /**
     * Binds a click that forwards url to onItemClick; a null view or a blank url leaves the view
     * without a listener.
     */
    protected void onClick(View v, final String url) {
        if (v != null && !isBlank(url)) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(url);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, so logging in or out on another screen updates this page.
        checkIfLogin();
    }

	@Override
	public void onSelectedActive() {
		super.onSelectedActive();
		checkIfLogin();
	}

    private void resetInfo() {
        // All flags start false, so with no account info every badge is hidden and the non-VIP
        // icon and text are used.
        boolean waitPay = false, waitReceive = false, waitComment = false,isVip = false;
        if (mBean != null) {
            waitPay = mBean.isWaitPay();

            waitReceive = mBean.isWaitReceive();

            waitComment = mBean.isWaitComment();

            String balance = mBean.balance;
            String vouchers = mBean.vouchers;
            String points = mBean.points;
            String guanzhu = mBean.guanzhu;
            isVip = mBean.isVip();
            if(mBean.gravatar!=null){
                // The avatar is replaced only when gravatar is present; otherwise head_img keeps
                // whatever it showed before.
                ImageLoader.getInstance().displayImage(mBean.gravatar,head_img);
            }
        }
        vWaitPay.setVisibility(waitPay ? View.VISIBLE : View.GONE);
        vWaitReceive.setVisibility(waitReceive ? View.VISIBLE : View.GONE);
        vWaitComment.setVisibility(waitComment ? View.VISIBLE : View.GONE);

        if(isVip){
            ivVip.setImageResource(R.drawable.icon_diamonduser);
            tvVip.setText("Vip会员");
        }else{
            ivVip.setImageResource(R.drawable.normal_avatar);
            tvVip.setText("普通会员");
        }
    }

    /**
     * When logged in, it shows the logged-in panel and starts a fresh account request. When logged
     * out, it drops mBean so the badges clear. resetInfo runs in both cases with whatever mBean
     * holds at that moment, cached or null.
     */
    private void checkIfLogin() {
        if (isLogined()) {
            llLogined.setVisibility(View.VISIBLE);
            llNotLogined.setVisibility(View.GONE);
            getUserInfo();
            String name = getBaseActivity().getShowName();
            if (name != null) {
                tvName.setText(name);
            }
        } else {
            mBean = null;
            llLogined.setVisibility(View.GONE);
            llNotLogined.setVisibility(View.VISIBLE);
        }
        resetInfo();
    }

    private void getUserInfo() {
        String url = "https://appok.flowershop.example/api/myinfo/";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params = HuaHttpClient.addParams(getBaseActivity(), params);
        // addParams' values are folded into the URL by LoginActivity.initUrl, because the page is
        // loaded by URL in a WebView rather than sent through HuaHttpClient.
        url = LoginActivity.initUrl(getBaseActivity(), url, params);
        LogCat.i("url=" + url);
        WebView mView = getBaseActivity().initWebView();
        // Exposes showSource to page script under the name local_obj; account info only arrives
        // when the loaded page calls it.
        mView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void showSource(String html) {
                // Strips every tag so only the text between tags reaches the parser. For example,
                // "<pre>{...}</pre>" becomes "{...}"; null passes through as null.
                final String content = html != null ? html.replaceAll("<[^>]*>", "") : html;
                // The JavaScript bridge calls this method off the UI thread, so parsing and view
                // changes are handed to dataHandler instead.
                dataHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Skips the update when isAddActivity() is false, so a detached
                            // fragment's views are not touched.
                            if (isAddActivity()) {
                                UserInfoBean bean = UserInfoBean.getBean(content);
                                if (bean != null) {
                                    mBean = bean;
                                    // Saved under the same key initView reads, so the next
                                    // creation of this fragment starts from this result.
                                    IOUtil.saveObject2Cache(mBean, getFragmentKey());
                                    resetInfo();
                                } else {
                                    showErrorOnFailure();
                                }
                            }
                        } catch (Exception e) {
                            // A parsing exception is reported the same way as a null bean.
                            showErrorOnFailure();
                        }
                    }
                });
            }
        }, "local_obj");
        mView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_fragment_user_not_logined:
                login();
                break;

            case R.id.ll_managerAddr:
            	// Managing addresses needs a session; without one the login flow starts instead.
            	if (isLogined())
            		BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_ACCOUNT);
            	else
                    login();
                break;
        }
    }

    private void loadData() {
        // A second call while a request is pending is dropped, not queued.
        if (!isLoading) {
            isLoading = true;
            HuaHttpClient.get(getBaseActivity(), "https://appok.flowershop.example/api/myinfo/submenus/", null, new HuaResponseHandler() {

                @Override
                public void onFailureActive(int statusCode, String content, Throwable throwable) {
                    showErrorOnFailure();
                }

                @Override
                public void onSuccessActive(int statusCode, String content) {
                    FindBean bean = FindBean.getBean(content);
                    // Only a result with at least one menu group replaces and caches menuBean. An
                    // empty or unparseable answer keeps the previous menu and shows a JSON error
                    // toast.
                    if (bean != null && getListCount(bean.finds) > 0) {
                    	menuBean = bean;
                    	//初始化缓存时间
                    	menuBean.initUpdateTime();
                        IOUtil.saveObject2Cache(menuBean,"user_fragment_menu_file_name_V1");
                    } else {
                        showToast(R.string.json_error);
                    }
                }

                @Override
                public void onFinishActive() {
                    super.onFinishActive();
                    isLoading = false;
                    // Redrawing in the finish callback rather than in onSuccessActive lets the
                    // previous menuBean still be shown when the request fails.
                    showContent();
                }
            });
        }
    }

    private void showContent() {
    	Log.i("huadebug","========show content================");
        // Flattens every non-empty group into one list, so group boundaries do not appear in the
        // 4-column grid.
        if(menuBean!=null&&getListCount(menuBean.finds)>0){
            List<FindBean.FindItem> dataList = new ArrayList<FindBean.FindItem>();
            for(FindBean.FindItems items : menuBean.finds){
                if(items!=null&&getListCount(items.list)>0){
                    for(int i=0;i<items.list.size();i++){
                        FindBean.FindItem item = items.list.get(i);
                        dataList.add(item);
                    }
                    // The adapter is replaced after each non-empty group with the list built so
                    // far; the last one set holds every item of every group.
                    menuContent.setAdapter(new MineMenuAdapter(getActivity(),dataList,this));
                }
            }
            
        }
    }
    
    /**
     * 选项点击
     */
	@Override
	public void onClickMenu(FindBean.FindItem item) {		
		// Only the item titled 在线付款 ("online payment"), compared case-insensitively, opens the
		// payment screen; every other item goes to onItemClick with its href.
		if("在线付款".equalsIgnoreCase(item.title)){
            PayFragmentActivity.startPayFragment(getBaseActivity(), item.href, true);
		}else{			
			onItemClick(getActivity(), item.href);
		}
	}
}
