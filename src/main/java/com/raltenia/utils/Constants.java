/*
 * Collects the app's configuration as public static fields: storage directories under external
 * storage, the web host and the page and API addresses built from it, asset pages for offline use,
 * action and scheme strings, and keys for extras and saved files. Most addresses are URL_HOST plus
 * a path, so changing the host moves them together, while a few hold absolute addresses that do
 * not follow it, such as the external sign-in endpoints, the version check and the voice and
 * picture pages. Several names share one value: four fields equal URL_HOST + "api/login/" and four
 * equal URL_HOST + "api/reg/", so editing one leaves its twins unchanged. Only the storage fields
 * call into the platform, once at class initialization.
 */
package com.raltenia.utils;

import android.os.Environment;

import java.io.File;

public class Constants {
	
	/**
	 * Compile-time constant, so code guarded by if (DEBUG) is compiled in, and because the value
	 * is inlined into callers, changing it needs every user recompiled.
	 */
	public static final boolean DEBUG = true;
    /**
     * Evaluated once when the class is initialized; storage mounted or removed afterwards does not
     * change this value.
     */
    public static final boolean SDCARD_IS_EXIST = Environment
	.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    
    //友盟统计
    public final static boolean ISENABLEUMENG = true;
    
    
    
    
    /**
     * Absolute endpoints of external sign-in services, independent of URL_HOST; the second ends
     * with a slash as a base path, unlike the other three which name a full resource.
     */
    public static final String API_QQ_GET_USERINFO="https://graph.qq.com/user/get_user_info";
    public static final String API_WEIXIN_GET_CODE="https://api.weixin.qq.com/sns/oauth2/";
    public static final String API_WEIXIN_GET_USERINFO="https://api.weixin.qq.com/sns/userinfo";
    public static final String API_SINA_GET_USERINFO="https://api.weibo.com/2/users/show.json";
    
    /**
     * Root directory under external storage: with storage at /sdcard this is /sdcard/hua/. Every
     * path below extends it and ends with File.separator so names can be appended directly; it
     * must stay declared before them, since a non-constant static field cannot be read by simple
     * name before its declaration.
     */
    public static final String APP_PATH = Environment
		.getExternalStorageDirectory() + File.separator + "hua" + File.separator;
    public static final String CACHE_PATH = APP_PATH + "cache" + File.separator;
	/**
	 * Ends with a separator after the dot-name, so it forms a directory-style path inside
	 * CACHE_PATH rather than a plain file name.
	 */
	public static final String NOMEDIA = CACHE_PATH + "." + "nomedia" + File.separator;
	public static final String DATA_PATH = APP_PATH + "data" + File.separator;
	
	
	
	
   //=========================================================
   // URL
   //=========================================================	
	//URL HOST
	public static final String URL_HOST = "https://app.florist.example/";
	
    /**
     * Starts equal to URL_HOST but can be reassigned; the URL_* fields concatenate URL_HOST
     * directly, so reassigning URL_BASE does not move them.
     */
    public static String URL_BASE=URL_HOST;
    
    //检测版本URL
   public static String URL_CHECK_VERSION="http://app.florist.example/api/upgrade/?platform=android";
    
    //未联网时请求的URL
	public static String DEFAULT_NO_NETWORK_URL="file:///android_asset/default.html";
	public static String NO_NETWORK_URL="file:///android_asset/no_network.html";
	public static String NO_NETWORK_URL2="file:///android_asset/no_network2.html";
	public static String BLANK_URL="file:///android_asset/blank.html";
	
    //首页URL
    public static final String URL_HOME = URL_HOST + "api/index/";
    /**
     * Unlike URL_HOME, these three are not final and can be reassigned at runtime, whereas final
     * String fields built only from constants are inlined into callers at compile time.
     */
    public static String URL_HOT_MORE = URL_HOST + "flower/";
    public static String URL_CAKE_MORE = URL_HOST + "cake/";
    public static String URL_SPECIAL_MORE = URL_HOST + "gifts/";
    
	
	//发现URL
    public static final String URL_FIND = URL_HOST + "api/discover_catalog";
	
	//分类URL
	public final static String URL_CLASS = URL_HOST + "api/classes/?sid=app_az";
	
	//子分类URL
	public final static String URL_SUB_CLASS = URL_HOST + "api/sub_classes/";
	
	//广告
	public final static String URL_AD = URL_HOST + "api/launch_ad/";

	
	//我的URL
	public static final String URL_USER = URL_HOST + "api/myinfo/";
	
	
	/** 个人资料 **/
	public static final String URL_ACCOUNTMANAGE = URL_HOST + "api/myinfo/accountmanage/";
	/** 个人子菜单 **/
	public static final String URL_MYSUBMENUS = URL_HOST + "api/myinfo/submenus/"; 
	/** 地址 **/
	public static final String URL_ACCOUNT_ADDRESS = URL_HOST + "Member/AccountSetting/AddressList/";
	
	
	public static final String URL_ACCOUNT_INFO=URL_HOST+"Member/AccountSetting/PersonInfoManage"; // 个人信息
	public static final String URL_ACCOUNT_CHANGE_NAME=URL_HOST+"Member/AccountSetting/ChangeEmail/"; // 修改登录用户名
	public static final String URL_ACCOUNT_CHANGE_PS=URL_HOST+"Member/AccountSetting/ChangePwd/";// 修改登录密码
	
    public static final String URL_USER_ABOUT = URL_HOST + "profile/about.htm";
	public static final String URL_USER_HELP = URL_HOST + "help/";	
	/**
	 * URL_USER_KF and URL_USER_ZXLY differ only in the letter case of their path, so they are
	 * distinct strings under any exact comparison.
	 */
	public static final String URL_USER_KF = URL_HOST + "Chat/Index/";
	public static final String URL_USER_ZXLY = URL_HOST + "chat/index/";  //在线留言
	public static final String URL_USER_ORDER_REVIEW=URL_HOST+"Member/Order/ReviewList"; //订单-待评论
	public static final String URL_USER_MEMBER_CASH=URL_HOST+"Member/Payment/MyVirtualAccount/"; //会员充值
	
	
	/** 订单 **/
	public static final String URL_USER_ORDER = URL_HOST + "Member/Order/Index/";
	/** 订单记录 **/
	public static final String URL_USER_RECORD = URL_HOST + "Member/Order/Index?cat=dpj";
	/** 积分 **/
	public static final String URL_USER_JIFEN = URL_HOST + "Member/Payment/MyScores/";
	/** 领券 **/
	public static final String URL_USER_MEMER_LQ = URL_HOST + "Member/Payment/MyCoupon/";
	/** 生日提醒 **/
	public static final String URL_USER_BIRTHNOTICE = URL_HOST + "member/remind/";
	/** 待付款 **/
	public static final String URL_USER_DFK = URL_HOST + "Member/Order/Index?cat=dfk";
	/** 今日配送 **/
	public static final String URL_USER_JRPS = URL_HOST + "Member/Order/Index?cat=jrps";
	
	/** 关注 **/
	public static final String URL_USER_GUANZHU = URL_HOST + "member/membercenter/guanzhu/"; 
	/** 浏览记录 **/
	public static final String URL_USER_HISTROY = URL_HOST + "member/membercenter/liulanjilu/";	
	
	//登录URL
    public static final String URL_LOGIN = URL_HOST + "api/login/";
	
	//忘记密码URL
	public final static String URL_FORGET = URL_HOST + "member/password/forgot/";
	
	//上传手机号是否注册记录URL
    public static final String URL_UP_PASS = URL_HOST + "api/reg/";
    //上传手机号效验码是否相同记录URL
    public static final String URL_UP_VALID_CODE = URL_HOST + "api/login/";
    
    //获取手机效验码URL
	public final static String URL_GET_VALID_CODE=URL_HOST + "api/login/";

    //手机登录URL
	public final static String URL_LOGIN_VALID=URL_HOST + "api/login/";
	
	//邮箱登录URL
	public final static String URL_MAIL_REG=URL_HOST + "api/reg/";
	

	//获取邮箱效验码URL
	public final static String URL_MAIL_YZM=URL_HOST + "api/yzm/?rmd=";

	
	//获取手机验证码
	public final static String URL_GET_YZM=URL_HOST + "api/reg/";
	
	//上传手机验证码
	public final static String URL_UP_YZM=URL_HOST + "api/reg/";

	
	//其他快速登录URL
	public final static String URL_OTHER_LOGIN=URL_HOST + "api/other_login/";
	
	//购物车URL
	public final static String URL_SHOPPING = URL_HOST + "shopping/ShowCart/";
	
	//用户购物车列表URL
	public final static String URL_USER_CART=URL_HOST + "api/user_cart/";
	
	//支付URL
	public final static String URL_PAY = URL_HOST + "Member/Payment/BalanceFill";
	
	//微信支付URL
	public final static String URL_PAY_WEIXIN = URL_HOST + "pays/weixinpay/pay/";
	
	////搜索URL
    public static final String URL_SEARCH = URL_HOST + "Search.html?q=";
	
    //热门搜索URL
    public final static String URL_SEARCH_HOT=URL_HOST + "api/search_hot/";
    
    //搜索记录URL
    public final static String URL_SEARCH_RECORD=URL_HOST + "api/search_record/";
    
    //摇一摇URL
    public static String URL_SHAKE=URL_HOST + "api/shake/";
    /**
     * Ends with a bare token after '?' rather than a key=value pair.
     */
    public static String URL_OBTAIN=URL_HOST + "app/obtain.aspx?gift";
    /**
     * URL_VOICE and URL_PICTURE are absolute addresses on another host, so changing URL_HOST does
     * not affect them.
     */
    public static String URL_VOICE = "http://img.florist.example/app/voice.aspx";
    public static String URL_PICTURE = "http://img.florist.example/app/picture.aspx";
    
    
    ////ALL TEL
    public static String URL_TEL="tel:4000000000";
    
    
  //=========================================================
  // KEY
  //=========================================================	
    
    ////SCHEME KEY
    public static String SCHEME_JSON="json://";
    
    
    /////PART KEY
    //包含
    public final static String KEY_CONTAIN_SELF="app_action=self";
    /**
     * Both values are complete absolute addresses, not built from URL_HOST, so a host change has
     * to be made here separately.
     */
    public final static String KEY_CONTAINSWITH_CMBKEYBOARD="http://cmbls/cmbKeyboard";
    public final static String KEY_CONTAINSWITH_CMBPAY="http://app.florist.example/Pays/CmbOneNetPay/Pay";
    
    //开始
    public final static String KEY_STARTWITH_ALIPAY="action:payViaAlipay";
    public final static String KEY_STARTWITH_USERNAME="action:username";
    /**
     * "tel" is a prefix of URL_TEL and of any tel: link, but also of any other string that begins
     * with those three letters.
     */
    public final static String KEY_STARTWITH_TEL="tel";
    public final static String KEY_STARTWITH_CART="action:shoppingCartChanged";
    public final static String KEY_STARTWITH_SHOPPING="action:shoppingCartStatus";
    public final static String KEY_STARTWITH_CLASS="action:showClassesPage";
    public final static String KEY_STARTWITH_HOME="action:showHomePage";
    /**
     * "action:logined" begins with "action:login", so a prefix test for LOGIN also accepts LOGINED
     * strings unless LOGINED is tested first.
     */
    public final static String KEY_STARTWITH_LOGIN="action:login";
    public final static String KEY_STARTWITH_LOGINED="action:logined";    
    /**
     * The trailing colon keeps "action:payViaAlipay" from starting with this key, since the
     * character after "action:pay" differs.
     */
    public final static String KEY_STARTWITH_PAY="action:pay:";
    public final static String KEY_STARTWITH_SHAKE="action:showShake";
    public final static String KEY_STARTWITH_PICTURE="action:takePicture";
    public final static String KEY_STARTWITH_IMG="action:pickImage";
    public final static String KEY_STARTWITH_RECORD="action:soundRecord";
    public final static String KEY_STARTWITH_DEST_NAME="action:startNavi";
    
    
    ////栏目分类KEY
    public static final String KEY_EQUALS_RELOAD="web:reload";
    
    
    
    
   //=========================================================
   // INFO
   //=========================================================  
    
    //////////////GPS info
    public static final String EXTRA_KEY_DEST_NAME="dest";
    public static final String EXTRA_KEY_URL="callback_url";
    
    
    ///////////////Welcome info
    public final static String OPENING_AD_FILE_NAME="openingAd_v2";
    /**
     * DownloadOpeningAdThread checks this directory for an image named by StringUtils.str2Md5 of
     * the ad image URL; like the other paths it relies on APP_PATH being initialized first.
     */
    public final static String AD_PATH = APP_PATH + "ad" + File.separator;
   
    
    ///////////////Share Menu  info
    public static final String USER_FRAGMENT_MENU_FILE_NAME = "user_fragment_menu_file_name_V1";
    
    
    /////////////////Shake info
    public static final String EXTRA_KEY_SHAKE="shake";
    public static final String EXTRA_KEY_GIFT="gift";
    public static final String EXTRA_KEY_TOKEN="token";
    
    public static final String EXTRA_KEY_RECORD="record";

    
    ////////////////Pick Image info
    public static final String EXTRA_KEY_IMG="img";
    
    
    ///////////////weixin info
    public static String EXTRA_KEY_LOGIN_WEXIN_ERROR_CODE="extra_key_login_weixin_error_code";
    /**
     * These login keys are not final, unlike the other extra keys, so they are read at runtime
     * instead of being inlined into callers.
     */
    public static String EXTRA_KEY_LOGIN_WEXIN_CODE="extra_key_login_weixin_code";
    public static String EXTRA_KEY_LOGIN_TYPE="extra_key_login_type";
    

    

}
