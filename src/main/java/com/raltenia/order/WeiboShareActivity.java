/*
 * Lets the user edit the text passed in the "content" extra and post it as a Weibo status.
 * Submitting reads a stored OAuth token; if it is absent or expired, the token is cleared and SSO
 * authorization starts, and its result comes back through onActivityResult to mSsoHandler and then
 * to the listener, which saves the token and shares. share posts the status to the statuses/update
 * endpoint on a background thread and reports the outcome to mHandler, which shows a toast, closes
 * the progress dialog and finishes the activity.
 */
package com.raltenia.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raltenia.utils.AccessTokenKeeper;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WeiboShareActivity extends BaseActivity {
	/**
	 * Message codes that the worker thread sends to mHandler to report the outcome of the post.
	 */
	private static final int WHAT_ERROR = 2121;
	private static final int WHAT_SUCCESS = 2123;
	private static final int WHAT_REPEAT = 2124;
	private int supportApiLevel;
	private boolean isInstalledWeibo;
	EditText etContent;
	private IWeiboShareAPI mWeiboShareAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_weibo);
		initView();
	}

	protected void initView() {
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String content = getIntent().getStringExtra("content");
		etContent = (EditText) findViewById(R.id.et_activity_share_weibo);
		etContent.setText(content);
		image = getIntent().getStringExtra("image");
		initWeiboShare();
	}

	Oauth2AccessToken mAccessToken = null;
	WeiboAuth mWeiboAuth;
	SsoHandler mSsoHandler;
	String image;

	private void initWeiboShare() {
		// The same app key is used again for the share API below; the redirect URL and scope are
		// passed to the authorization flow.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"http://www.shop.example/weibo/", "statuses_to_me_read");
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		// 创建微博分享接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
				"YOUR_WEIBO_APP_KEY");
		// 注册第三方应用到微博客户端中
		mWeiboShareAPI.registerApp();
		findViewById(R.id.tv_fragment_user_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tryToShare();
					}
				});

	}

	boolean isSharing = false;

	private void tryToShare() {
		if (isSharing) {
			return;
		}
		// A stored session that is still valid skips authorization entirely.
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		if (mAccessToken != null && mAccessToken.isSessionValid()) {
			share(mAccessToken.getToken());
		} else {
			// A stale or missing token is wiped before authorizing, so only a freshly obtained
			// token gets written back.
			AccessTokenKeeper.clear(this);
			isSharing = false;
			mSsoHandler.authorize(new WeiboAuthListener() {

				@Override
				public void onWeiboException(WeiboException e) {
					isSharing = false;
				}

				@Override
				public void onComplete(Bundle values) {
					isSharing = false;
					if (isFinishing()) {
						return;
					}
					// 从 Bundle 中解析 Token
					mAccessToken = Oauth2AccessToken.parseAccessToken(values);
					// Only a valid parsed token is saved and used for sharing; otherwise the user
					// sees a failure toast and the screen stays open.
					if (mAccessToken != null && mAccessToken.isSessionValid()) {
						// 保存 Token
						AccessTokenKeeper.writeAccessToken(
								WeiboShareActivity.this, mAccessToken);
						share(mAccessToken.getToken());

					} else {
						Toast.makeText(getApplicationContext(), "认证失败",
								Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onCancel() {
					isSharing = false;

				}
			});
		}
	}

	/**
	 * The request reads the token from mAccessToken, which both callers set just before calling
	 * this method.
	 */
	protected void share(String token) {
		// The dialog stays up until mHandler handles one of the result messages.
		showUnClickableProgressDialog();
		new Thread() {
			@Override
			public void run() {
				List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("status",etContent.getText().toString()));
				params.add(new BasicNameValuePair("access_token",mAccessToken.getToken()));
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost postMethod = new HttpPost("https://api.weibo.com/2/statuses/update.json");
				try {
					postMethod.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					HttpResponse httpResponse = httpClient.execute(postMethod);
					String resultStr = EntityUtils.toString(httpResponse.getEntity());
					JSONObject resultJson = new JSONObject(resultStr);
					// No message is sent once the activity is finishing.
					if (isFinishing()) {
						return;
					}
					if (resultJson.has("error")) {
						try {
							// A missing error_code falls back to -1 and is reported as a plain
							// error; only code 20019 is treated as a repeated post.
							int code = resultJson.optInt("error_code", -1);
							if (20019 == code) { // 重复微博
								mHandler.sendEmptyMessage(WHAT_REPEAT);
							} else {
								mHandler.sendEmptyMessage(WHAT_ERROR);
							}
						} catch (Exception ex) {
							mHandler.sendEmptyMessage(WHAT_ERROR);
						}
					} else {
						mHandler.sendEmptyMessage(WHAT_SUCCESS);
					}
				} catch (Exception e) {
					// Network, encoding and JSON failures all end up as WHAT_ERROR.
					if (!isFinishing()) {
						mHandler.sendEmptyMessage(WHAT_ERROR);
					}
				} finally {
					// The connection manager is shut down on every path, including the early
					// return.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * Created as a field on the main thread, so dispatchMessage runs there. It is overridden
	 * directly, so every message, whatever its code, ends by closing the dialog and finishing the
	 * activity.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ERROR:
				Toast.makeText(WeiboShareActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				break;
			case WHAT_SUCCESS:
				Toast.makeText(WeiboShareActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				break;
			case WHAT_REPEAT:
				Toast.makeText(WeiboShareActivity.this, "发送内容重复", Toast.LENGTH_SHORT).show();
				break;
			}
			closeProgressDialog();
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			// Forwarding the result is required for the authorization listener in tryToShare to
			// receive its callback.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
