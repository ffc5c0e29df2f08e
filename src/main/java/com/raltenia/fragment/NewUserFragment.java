/*
 * Builds the account page: a banner sized from the screen, a header for the logged-in or
 * logged-out state, order badges, shortcut rows that open site pages, and a menu list built from a
 * FindBean. Each resume checks the login state; when the user is logged in, their info is fetched
 * by loading a WebView page whose script passes its text to the local_obj bridge, and the parsed
 * bean is cached and shown by resetInfo. The menu is read from cache in onStart and downloaded
 * with HuaHttpClient only when it is missing or needUpdate returns true, and isLoading stops
 * overlapping downloads.
 */
package com.raltenia.fragment;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenia.bean.FindBean;
import com.raltenia.bean.UserInfoBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.PayFragmentActivity;
import com.raltenia.order.R;
import com.raltenia.utils.DipUtils;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;

import java.util.HashMap;

public class NewUserFragment extends BaseFragment implements View.OnClickListener {
    RelativeLayout llBanner;
    LinearLayout llLogined, llNotLogined;
    View vWaitPay, vWaitReceive, vWaitComment;
    TextView tvName, tvManagerAccount, tvVip;
    ImageView ivVip;
    UserInfoBean mBean;
    private LinearLayout menuContent;

    private FindBean menuBean;

    @Override
    public void onStart() {
        super.onStart();
        // Read under getFragmentKey, the same key getUserInfo saves to, so the last fetched info
        // shows before a new response arrives.
        mBean = (UserInfoBean) IOUtil.readObjectFromCache(getFragmentKey());
        // The cache name must match the one used in loadData, or the saved menu would never be
        // found again.
        menuBean = IOUtil.readObjectFromCache("user_fragment_menu_file_name_V1", FindBean.class);
        if (menuBean == null || menuBean.needUpdate()) {
            loadData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_new;
    }


    int[] screenSize;

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        llBanner = findRelativeLayoutById(rootView, R.id.ll_fragment_user_banner);
        LinearLayout.LayoutParams lpBanner = (LinearLayout.LayoutParams) llBanner.getLayoutParams();
        screenSize = ScreenSizeHelper.getSize(getActivity());
        // Sets the banner height to 420/1125 of screenSize[0]; for 1080 that is 403.2, which the
        // cast truncates to 403.
        lpBanner.height = (int) (screenSize[0] * 420f / 1125);
        llBanner.setLayoutParams(lpBanner);
        llLogined = findLinearLayoutById(rootView, R.id.ll_fragment_user_logined);
        llNotLogined = findLinearLayoutById(rootView, R.id.ll_fragment_user_not_logined);
        llNotLogined.setOnClickListener(this);
        tvManagerAccount = findTextViewById(rootView, R.id.tv_fragment_user_manager);
        tvName = findTextViewById(rootView, R.id.tv_fragment_user_name);
        vWaitPay = findViewById(rootView, R.id.tv_fragment_user_payment_new);
        vWaitReceive = findViewById(rootView, R.id.tv_fragment_user_receive_new);
        vWaitComment = findViewById(rootView, R.id.tv_fragment_user_evaluate_new);
        menuContent = (LinearLayout) findViewById(rootView, R.id.ll_fragment_menu_content);

        tvVip = findTextViewById(rootView, R.id.tv_fragment_user_type);
        ivVip = findImageViewById(rootView, R.id.iv_fragment_user_type);
        tvManagerAccount.setOnClickListener(this);
        onClick(rootView, R.id.rl_fragment_user_payment, "http://www.shop.example/Member/Order/Index?cat=dfk", true);
        onClick(rootView, R.id.ll_fragment_user_receive, "http://www.shop.example/Member/Order/Index?cat=jrps", true);
        onClick(rootView, R.id.rl_fragment_user_evaluate, "http://www.shop.example/Member/Order/Index?cat=dpj", true);
        findViewById(rootView, R.id.rl_fragment_user_service).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The service row opens the account screen only for a logged-in user; anyone else
                // is sent to login.
                if (isLogined()) {
                    BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_ACCOUNT);
                } else {
                    login();
                }
            }
        });
        onClick(rootView, R.id.ll_fragment_user_balance, "http://www.shop.example/Member/Payment/MyVirtualAccount/",
                true);
        onClick(rootView, R.id.ll_fragment_user_vouchers, "http://www.shop.example/Member/Payment/MyCoupon/", true);
        onClick(rootView, R.id.ll_fragment_user_points, "http://www.shop.example/Member/Payment/MyScores/", true);
        onClick(rootView, R.id.ll_fragment_user_guanzhu, "http://www.shop.example/member/membercenter/guanzhu/", true);
        findViewById(rootView, R.id.tv_fragment_user_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_SETTING);
            }
        });
    }

    /**
     * A null view or a blank URL leaves the view without a listener.
     */
    protected void onClick(View v, final String url) {
        if (v == null || isBlank(url)) {
            return;
        }
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClick(url);
            }
        });
    }

    @Override
    public void onResume() {
        // showContent runs on every resume, so a menu already held in menuBean is redrawn even
        // when no download takes place.
        super.onResume();
        checkIfLogin();
        showContent();
    }

    @Override
    public void onSelectedActive() {
        super.onSelectedActive();
        checkIfLogin();
    }

    /**
     * With mBean null, all three badges are hidden, the normal avatar is shown and the label reads
     * as an ordinary member.
     */
    private void resetInfo() {
        boolean waitPay = false;
        boolean waitReceive = false;
        boolean waitComment = false;
        boolean isVip = false;
        String balance;
        String vouchers;
        String points;
        String guanzhu;
        if (mBean != null) {
            waitPay = mBean.isWaitPay();
            waitReceive = mBean.isWaitReceive();
            waitComment = mBean.isWaitComment();
            balance = mBean.balance;
            vouchers = mBean.vouchers;
            points = mBean.points;
            guanzhu = mBean.guanzhu;
            isVip = mBean.isVip();
        }
        vWaitPay.setVisibility(waitPay ? View.VISIBLE : View.GONE);
        vWaitReceive.setVisibility(waitReceive ? View.VISIBLE : View.GONE);
        vWaitComment.setVisibility(waitComment ? View.VISIBLE : View.GONE);
        if (isVip)
            ivVip.setImageResource(R.drawable.icon_my_vip);
        else
            ivVip.setImageResource(R.drawable.normal_avatar);
        tvVip.setText(isVip ? "Vip会员" : "普通会员");

    }

    /**
     * The logged-out branch clears mBean before resetInfo runs, so badges from an earlier account
     * are not shown. In the logged-in branch the fetch is asynchronous, so resetInfo first shows
     * the cached bean and runs again when the response arrives.
     */
    private void checkIfLogin() {
        if (isLogined()) {
            llLogined.setVisibility(View.VISIBLE);
            llNotLogined.setVisibility(View.GONE);
            getUserInfo();
            String name = getBaseActivity().getShowName();
            // A null name leaves whatever greeting text was there before.
            if (name != null) {
                tvName.setText("你好，" + name);
            }
        } else {
            mBean = null;
            llLogined.setVisibility(View.GONE);
            llNotLogined.setVisibility(View.VISIBLE);
        }
        resetInfo();
    }

    private void getUserInfo() {
        String url = "https://www.shop.example/api/myinfo/";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params = HuaHttpClient.addParams(getBaseActivity(), params);
        url = LoginActivity.initUrl(getBaseActivity(), url, params);
        LogCat.i("url=" + url);
        WebView mView = getBaseActivity().initWebView();
        // This bridge method is called on a WebView background thread, so parsing and view updates
        // are posted to dataHandler.
        mView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void showSource(String html) {
                final String content;
                if (html == null) {
                    content = html;
                } else {
                    content = html.replaceAll("<[^>]*>", "");
                }
                dataHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // The attachment check runs inside the Runnable, so a response that
                            // arrives after the fragment detaches is ignored.
                            if (isAddActivity()) {
                                UserInfoBean bean = UserInfoBean.getBean(content);
                                if (bean != null) {
                                    mBean = bean;
                                    // Saved under the same key that onStart reads, so the next
                                    // start shows this data immediately.
                                    IOUtil.saveObject2Cache(mBean, getFragmentKey());
                                    resetInfo();
                                } else {
                                    showErrorOnFailure();
                                }
                            }
                        } catch (Exception e) {
                            // A parse exception is reported like a null bean.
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
            case R.id.tv_fragment_user_manager: {
                BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_ACCOUNT);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Set when a menu request starts and cleared in onFinishActive, so repeated onStart calls do
     * not start a second request.
     */
    private boolean isLoading = false;

    private void loadData() {
        if (!isLoading) {
            isLoading = true;
            HuaHttpClient.get(getBaseActivity(), "https://www.shop.example/api/myinfo/submenus/", null,
                    new HuaResponseHandler() {

                        @Override
                        public void onSuccessActive(int statusCode, String content) {
                            FindBean bean = FindBean.getBean(content);
                            // The new bean is kept only if it has at least one group; otherwise
                            // the old menuBean stays and a JSON error toast is shown.
                            if (bean != null && getListCount(bean.finds) > 0) {
                                menuBean = bean;
                                // Stamped before saving, so the cached copy carries the time that
                                // needUpdate checks on a later onStart.
                                menuBean.initUpdateTime();
                                IOUtil.saveObject2Cache(menuBean, "user_fragment_menu_file_name_V1");
                            } else {
                                showToast(R.string.json_error);
                            }
                        }

                        @Override
                        public void onFailureActive(int statusCode, String content, Throwable throwable) {
                            showErrorOnFailure();
                        }

                        @Override
                        public void onFinishActive() {
                            super.onFinishActive();
                            // Clears the flag before redrawing so a later onStart can reload if
                            // the menu is still missing.
                            isLoading = false;
                            showContent();
                        }
                    });
        }
    }

    private void showContent() {
        Log.i("huadebug", "========show content================");
        // With no groups, the current views are left as they are; otherwise the whole menu is
        // cleared and rebuilt, so repeated calls do not duplicate rows.
        if (menuBean != null && getListCount(menuBean.finds) > 0) {
            menuContent.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (FindBean.FindItems items : menuBean.finds) {
                // Groups that are null or empty are skipped, so they add no empty container.
                if (items != null && getListCount(items.list) > 0) {
                    LinearLayout llFindItems = (LinearLayout) inflater.inflate(
                            R.layout.item_fragment_find_parent, menuContent, false);

                    // Starts at 1 so rows go after the group's first child, and addView at index 1
                    // needs that child to exist. With two items, the first goes at 1, the divider
                    // at 2 and the second at 3.
                    int childIndex = 1;
                    ImageView ivIcon;
                    TextView tvTitle;
                    TextView tvSubTitle;
                    for (int i1 = 0; i1 < items.list.size(); i1++) {
                        final FindBean.FindItem item = items.list.get(i1);
                        LinearLayout llItem = (LinearLayout) inflater.inflate(R.layout.menu_item, llFindItems, false);

                        ivIcon = findImageViewById(llItem, R.id.iv_item_fragment_find);
                        imageLoader.displayImage(item.icon, ivIcon, hotImgOptions);
                        tvTitle = findTextViewById(llItem, R.id.tv_item_fragment_find_title);

                        tvSubTitle = findTextViewById(llItem, R.id.tv_item_fragment_find_subtitle);

                        tvTitle.setText(item.title);
                        tvSubTitle.setText(item.detail_title);
                        tvSubTitle.setTextColor(0xffff6a00);
                        llFindItems.addView(llItem, childIndex);
                        ++childIndex;

                        // divider between items, none after the last one
                        if (i1 < items.list.size() - 1) {
                            View vDivider = new View(getActivity());
                            LinearLayout.LayoutParams lpDivider = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, DipUtils.dip2px(getActivity(), 1));
                            vDivider.setBackgroundColor(getResources().getColor(R.color.base_divider));
                            lpDivider.setMargins(DipUtils.dip2px(getActivity(), 48), 0, 0, 0);
                            llFindItems.addView(vDivider, childIndex, lpDivider);
                            ++childIndex;
                        }
                        llItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A row whose title matches this fixed text, ignoring case, opens
                                // the payment screen with its href; every other row goes to
                                // onItemClick.
                                if ("在线付款".equalsIgnoreCase(item.title)) {
                                    PayFragmentActivity.startPayFragment(getBaseActivity(), item.href, true);
                                } else
                                    onItemClick(getActivity(), item.href);
                            }
                        });
                    }

                    // The group is added only after all its rows and dividers are in place.
                    menuContent.addView(llFindItems);
                }
            }
        }
    }

}
