/*
 * Sends GET and POST requests through one shared static AsyncHttpClient with a 10-second timeout,
 * after filling the caller's parameter map with fixed, device, user and app fields, plus an MD5
 * signature when the map holds an "act" entry. Each request's callbacks are wrapped so that the
 * activity is held only weakly and Set-Cookie header values are handed to the activity's
 * syncCookie. The wrapper then calls the HuaResponseHandler's "Active" callbacks with a UTF-8 body
 * while the activity is running, or its plain callbacks with raw data once it is finishing.
 * Headers and protocol parameters set on the shared client stay set for every later request.
 */
package com.raltenia.http;

import android.os.Build;
import android.preference.PreferenceManager;

import com.raltenia.order.BaseActivity;
import com.raltenia.utils.AppVersionHelper;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;
import com.raltenia.utils.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.http.Header;

public class HuaHttpClient {
	/**
	 * Shared by every request, so the Cache-Control header added in get and the redirect parameter
	 * set in both methods stay on this client for later posts and gets as well.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";
	public static final int TYPE_GET = 11;
	public static final int TYPE_POST = 21;
	static {
		client.setTimeout(1000 * 10); // 10秒超时
	}

	public static void get(final BaseActivity act, String url,
			HashMap<String, Object> params,
			final HuaResponseHandler huaResponseHandler) {
		// addParams fills the given map in place, or a new map when params is null. act must not
		// be null, because addParams calls act.getChannelId() before any null check.
		params = addParams(act, params);
		LogCat.i("url = " + url);
		// When huaResponseHandler is null this is null as well, and the request is still sent.
		final AsyncHttpResponseHandler handler = toHuaHanlder(act,
				huaResponseHandler);
		client.addHeader("Cache-Control", "no-cache");

		RequestParams requestParams = mapToRequestParams(params);
		// Lets the underlying client follow redirects that come back to a URL it has already
		// visited.
		client.getHttpClient().getParams()
				.setParameter("http.protocol.allow-circular-redirects", true);

		client.get(url, requestParams, handler);
	}

	public static void post(final BaseActivity act, String url,
			HashMap<String, Object> params,
			final HuaResponseHandler huaResponseHandler) {
		params = addParams(act, params);
		LogCat.i("url = " + url);
		final AsyncHttpResponseHandler handler = toHuaHanlder(act,
				huaResponseHandler);
		RequestParams requestParams = mapToRequestParams(params);
		// A File stored under "data" is put again through the File overload so that it is sent as
		// a file. If the file is not found, the stack trace is printed and the request is sent
		// anyway.
		Object data = params.get("data");
		if (data != null) {
			try {
				if (data instanceof File) {
					requestParams.put("data", (File) data);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		client.getHttpClient().getParams()
				.setParameter("http.protocol.allow-circular-redirects", true);
		client.post(url, requestParams, handler);
	}

	private static AsyncHttpResponseHandler toHuaHanlder(BaseActivity act,
			final HuaResponseHandler huaResponseHandler) {
		// The weak reference keeps a pending request from holding the activity alive. If the
		// activity has been collected, every callback returns without telling huaResponseHandler.
		final WeakReference<BaseActivity> ref = new WeakReference<>(act);
		AsyncHttpResponseHandler handler = null;
		if (huaResponseHandler != null) {
			handler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						final BaseActivity act = ref.get();
						if (act == null) {
							return;
						}
						// Every header whose name contains Set-Cookie and whose value is not blank
						// goes to syncCookie, using the domain stored under auto_cookie_domain or
						// the built-in default. Any exception in this loop is swallowed, so a
						// cookie failure never blocks the success callback.
						if (headers != null) {
							try {
								for (Header head : headers) {
									if (head == null) {
										continue;
									}
									String name = head.getName();
									String value = head.getValue();
									LogCat.i("cookie" + name + "===" + "===="
											+ name.contains("Set-Cookie"));
									if (!StringUtils.isBlank(name) && name.contains("Set-Cookie") && !StringUtils.isBlank(value)) {
										String domain = PreferenceManager.getDefaultSharedPreferences(act).getString("auto_cookie_domain", "app.service.example");
										act.syncCookie(domain, head.getValue());
									}
								}
							} catch (Exception e) {
							}
						}
						if (act == null || act.isFinishing()) {
							huaResponseHandler.onSuccess(statusCode, headers,
									responseBody);
							return;
						}
						// This stays null if the body can't be decoded, for example when
						// responseBody is null. The failure path uses "" instead.
						String content = null;
						try {
							content = new String(responseBody, "utf-8");
						} catch (Exception e2) {

						}
						huaResponseHandler.onSuccessActive(statusCode, content);
					} catch (Exception e) {

					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					try {
						final BaseActivity act = ref.get();
						if (act == null) {
							return;
						}
						if (act == null || act.isFinishing()) {
							huaResponseHandler.onFailure(statusCode, headers,
									responseBody, error);
							return;
						}
						String content = "";
						try {
							content = new String(responseBody, "utf-8");
							LogCat.i("1content=" + content);
						} catch (Exception e2) {

						}
						huaResponseHandler
								.onFailureActive(statusCode, content, error);
					} catch (Exception e) {

					}
				}

				@Override
				public void onFinish() {
					// This follows the same split as success and failure: onFinish while the
					// activity is finishing, otherwise onFinishActive.
					LogCat.i("onFinish");
					final BaseActivity act = ref.get();
					if (act == null) {
						return;
					}
					if (act == null || act.isFinishing()) {
						huaResponseHandler.onFinish();
						return;
					}
					huaResponseHandler.onFinishActive();
				}

			};
		}
		return handler;
	}

	/**
	 * Each entry is copied with the generic put, and an entry that put rejects is dropped
	 * silently. A null map gives empty params.
	 */
	private static RequestParams mapToRequestParams(HashMap<String, Object> params) {
		RequestParams requestParams = new RequestParams();
		if (params == null) {
			return requestParams;
		}
		for (String key : params.keySet()) {
			Object value = params.get(key);
			try {
				requestParams.put(key, value);
			} catch (Exception e2) {
			}
		}
		return requestParams;
	}

	/**
	 * Hashes the platform-default-charset bytes and writes each byte as two lowercase hex digits,
	 * giving 32 characters. A negative byte is made unsigned first (-1 becomes 255, written "ff"),
	 * and a value below 16 gets a leading zero (10 is written "0a"). Any exception, including a
	 * null plainText, returns "".
	 */
	public static String str32Md5(String plainText) {
		String s = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			s = buf.toString().toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static HashMap<String, Object> addParams(BaseActivity act,
			HashMap<String, Object> params) {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// These three fields are added even when the activity is finishing. The fields below,
		// including sign and app_version, are added only when it is not finishing.
		params.put("sid", "app_az");
		params.put("channel_id", act.getChannelId());
		params.put("user_id", act.getSavedUserId());
		if (act != null && !act.isFinishing()) {
			params.put("system_version", String.valueOf(Build.VERSION.SDK_INT));
			int[] size = ScreenSizeHelper.getSize(act);
			// The two entries from getSize are joined with "x"; for example, {1080, 1920} gives
			// "1080x1920".
			params.put("screen_size", "" + size[0] + "x" + size[1]);
			String userName = act.getUserName();
			if (!StringUtils.isBlank(userName)) {
				params.put("username", userName);
			}
			// A sign is added only when the map has an "act" entry. An action that matches no
			// branch below still gets a sign, computed over an empty string.
			Object objectValue = params.get("act");
			if (objectValue != null) {
				String action = objectValue.toString();
				// the signature is the MD5 of the action's fields followed by the sign key
				StringBuilder sigNature = new StringBuilder();
				if ("get_code".equals(action) || "get_login_valid_code".equals(action)) {
					// Field order is part of the signature. A missing field is appended as the
					// text "null" by StringBuilder.append(Object). For example, the value for
					// login is "login" + login_name + pass + sid + channel_id + user_id +
					// SIGN_KEY.
					sigNature.append(action);
					sigNature.append(params.get("mobile"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);
				} else if ("up_code".equals(action) || "up_login_valid_code".equals(action)) {
					sigNature.append(action);
					sigNature.append(params.get("mobile"));
					sigNature.append(params.get("yzm"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);
				} else if("up_pass".equals(action)){
					sigNature.append(action);
					sigNature.append(params.get("mobile"));
					sigNature.append(params.get("pass"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);

				}else if("email_reg".equals(action)){
					sigNature.append(action);
					sigNature.append(params.get("email"));
					sigNature.append(params.get("pass"));
					sigNature.append(params.get("yzm"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);

				} else if ("login".equals(action)) {
					sigNature.append(action);
					sigNature.append(params.get("login_name"));
					sigNature.append(params.get("pass"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);
				} else if ("valid_phone".equals(action)) {
					sigNature.append(action);
					sigNature.append(params.get("mobile"));
					sigNature.append(params.get("pass"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);
				} else if ("other_login".equals(action)) {
					// other_login is the one branch that leaves the action name out and signs only
					// openid and the key.
					sigNature.append(params.get("openid"));
					sigNature.append(SIGN_KEY);
				} else if ("comment".equals(action) || "share".equals(action)) {
					sigNature.append(action);
					sigNature.append(params.get("param"));
					sigNature.append(SIGN_KEY);

				} else if ("get_valid_code".equals(action)) {
					sigNature.append(action);
					sigNature.append(params.get("mobile"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);

				} else if ("up_valid_code".equals(action)) {
					sigNature.append(action);
					sigNature.append(params.get("mobile"));
					sigNature.append(params.get("yzm"));
					sigNature.append(params.get("sid"));
					sigNature.append(params.get("channel_id"));
					sigNature.append(params.get("user_id"));
					sigNature.append(SIGN_KEY);
				}
				params.put("sign", str32Md5(sigNature.toString()));
			}
			// This is added after sign is computed, so app_version is never part of a signature.
			params.put("app_version", AppVersionHelper.getVersionName(act));
		}
		return params;
	}
}
