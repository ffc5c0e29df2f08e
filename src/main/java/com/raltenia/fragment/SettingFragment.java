/*
 * Builds the settings screen: it wires the back, clear-cache, rate-in-store, share and logout
 * controls and shows the app version name. Cache clearing runs on a worker thread. That thread
 * deletes the application cache, the WebView databases and cache folders, and the app data folder,
 * then posts a status code to the main-thread handler, which turns it into a toast. Logout clears
 * the local session at once, then loads a server logout URL in a WebView supplied by the host
 * activity. When that page finishes, success or failure depends on whether a load error was
 * reported before it.
 */
package com.raltenia.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltenia.bean.ShareBean;
import com.raltenia.order.MyApplication;
import com.raltenia.order.R;
import com.raltenia.utils.AppVersionHelper;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.Constants;

import java.io.File;

/**
 * 
 * 设置
 * 
 */
public class SettingFragment extends BaseFragment {
	
	/**
	 * Created in a field initializer, so the no-argument Handler binds to the main thread's
	 * looper. Messages from ClearCacheThread are therefore handled on the UI thread, where toasts
	 * may be shown. The codes are 1 for deleted, 0 for failed and -1 for no cached data.
	 */
	private Handler handler = new Handler() {
			@Override
		 public void handleMessage(Message msg) {
				switch (msg.what){
					case 1:
						showToast("删除成功");
						break;
					case 0:
						showToast("删除失败");
						break;
					case -1:
						showToast("已无缓存数据");
						break;
				}
		            
		 }	
		};
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		findViewById(rootView, R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
		findViewById(rootView, R.id.ll_fragment_setting_clear_cache)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearCache();
					}
				});
		findViewById(rootView, R.id.ll_fragment_account_comment)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						score();
					}
				});
		findViewById(rootView, R.id.iv_fragment_setting_share).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareBean bean=new ShareBean();
				bean.share_title="优选商城移动客户端";
				bean.share_desc="我发现一款很赞的应用：优选商城移动客户端。点击查看：";
				bean.share_url="http://a.app.qq.com/o/simple.jsp?pkgname=com.raltenia.order";
				bean.share_pic="http://m.shop.example/images/icon_96.png";
				share(getActivity(),bean);
			}
		});
		// The login state is read once, when the view is built. A signed-out user gets a logout
		// row with no listener that cannot be clicked.
		if(getBaseActivity().isLogined()){
			findViewById(rootView, R.id.tv_fragment_setting_logout)
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Local logout happens here, before the server request, so the local session
					// is cleared whatever the network result.
					getBaseActivity().logout();
					logout();
				}
			});
		}else{
			findViewById(rootView, R.id.tv_fragment_setting_logout)
			.setClickable(false);
		}
		TextView tvVersion = findTextViewById(rootView,R.id.tv_appversion);
		tvVersion.setText("当前版本"+ AppVersionHelper.getVersionName(getActivity()));
	}
	private void logout(){
		String url = "http://api.shop.example/api/login/?act=logout";
		WebView mView = getBaseActivity().initWebView(); 
		getBaseActivity().showProgressDialog("");
		mView.setWebViewClient(new WebViewClient() {
			// Starts true and is set false only by onReceivedError, so a page that finishes
			// without a reported error counts as a successful logout.
			boolean isSuccess = true;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);	// 网页加载完毕
				// Stops early if the fragment is no longer attached, because the following steps
				// need its activity.
				if(!isAddActivity()){
					return ;
				}
				if(isSuccess){
					getBaseActivity().logout();
					BroadcastSender.sendReloadCartBroadcast(getActivity());
					showToast("退出成功");
					getActivity().finish();
				}else{
					showToast("退出失败,网络异常");
				}
				getBaseActivity().closeProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				isSuccess = false;
			}
		});
		mView.loadUrl(url);
	}
	private void score(){
	     // The market scheme asks any installed store app to open this package's page.
	     Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
	     Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	     try {
	            startActivity(goToMarket);
	      } catch (ActivityNotFoundException e) {
	          showToast( "您当前没有安装应用商店");
	      }
	}
	/**
	 * Deletion of the two WebView databases is wrapped on its own, so an exception there is only
	 * printed and the folder cleanup below still runs. The folders are the webcache folder under
	 * the files directory and the webviewCache folder under the cache directory.
	 */
	public void clearWebViewCache(Context context){
		try{
			context.deleteDatabase("webview.db");	
			context.deleteDatabase("webviewCache.db");
		}catch(Exception e){
			e.printStackTrace();
		}
		File appCacheDir = new File(context.getFilesDir().getAbsolutePath()
				+ "/webcache");
		File webviewCacheDir = new File(context.getCacheDir()
				.getAbsolutePath()
				+ "/webviewCache");
		if (webviewCacheDir.exists()) {
			deleteFile(webviewCacheDir);
		}
		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
	}
	 /**
	  * Depth-first recursive delete. Children go first so each directory is empty by the time its
	  * own delete call runs. For example, dir holding a.txt and sub/b.txt is removed as a.txt,
	  * b.txt, sub, then dir, with siblings in listFiles order. Any exception is swallowed and ends
	  * the walk without notice.
	  */
	 public void deleteFile(File file) {
	    	try{
	    		  if (file.exists()) { 
	    		    if (file.isFile()) { 
	    		      file.delete(); 
	    		    } else if (file.isDirectory()) { 
	    		      File files[] = file.listFiles(); 
	    		      for (int i = 0; i < files.length; i++) { 
	    		        deleteFile(files[i]); 
	    		      } 
	    		    } 
	    		    file.delete(); 
	    		  }
	    	}catch (Exception e) {
			}
		 
	}
	/**
	 * Each click starts a new thread so the file deletion stays off the main thread.
	 */
	private void clearCache(){
		ClearCacheThread clearThread = new ClearCacheThread(handler);
		clearThread.start();
	}
	private class ClearCacheThread extends Thread{
		private Handler mHandler;
		// Taken on the main thread: the screen may be gone when run starts.
		private MyApplication application = (MyApplication) getActivity().getApplication();
		public ClearCacheThread(Handler handler) {
			mHandler=handler;
		}
		@Override
		public void run() {
			// The status reflects only application.deleteCache(). The WebView and app-folder
			// deletions that follow always run and do not change the reported result.
			int status = 1;
			if(!application.deleteCache()){
				status = 0;
			}
			clearWebViewCache(application);
			MyApplication.deleteDir(new File(Constants.APP_PATH));
			Message msg=new Message();
			msg.what=status;
			mHandler.sendMessage(msg);
		}
	}
}
