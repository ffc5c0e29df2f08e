/*
 * Shows the outcome of a winning shake from the ShakeBean in the "shake" extra. It loads the
 * bean's image through an ImageLoader over mQueue and mCache. The detail row is shown only when
 * the bean has a url. Tapping the image or the detail button hands that url, without any
 * "action:pay:" text, to onItemClick; close and back both finish with a slide animation. getGift
 * sends a claim for the bean's gift and reports success only when the reply's result is "true".
 */
package com.raltenia.order;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.BitmapCache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.raltenia.bean.ShakeBean;
import com.raltenia.bean.ShakeObtainBean;
import com.raltenia.utils.Constants;
import com.raltenia.utils.LogCat;

import java.util.HashMap;
import java.util.Map;

public class ShakeResultActivity extends BaseActivity implements View.OnClickListener {
	protected RequestQueue mQueue;
	protected ImageLoader mImageLoader;
	protected ImageView btnDetail;
	protected ImageView btnClose;
	private TextView tvGiftInfo;
	private ImageView ivImg;
	private ShakeBean mBean;
	/**
	 * getParams reads this field, while the request URL in getGift uses mBean.token.
	 */
	String token = "8888888";

	public BitmapCache mCache = new BitmapCache();
	private Handler mHandler = new Handler();
	/**
	 * Set while a claim is pending; cleared in both listeners unless the screen is closing.
	 */
	private boolean isGetting=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shakeresult);
		mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, mCache);
		mBean = (ShakeBean) this.getIntent().getSerializableExtra("shake");
		// Without a bean the screen closes at once and its views are never set up.
		if (mBean == null) {
			this.finish();
		} else {
			mQueue.start();

			init();
			// Zeros mean no placeholder and no error image.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(ivImg, 0, 0);
			mImageLoader.get(mBean.img, listener);
			Log.i("huadebug", "mBean.img="+mBean.img);
			LinearLayout llDetail=findLinearLayoutById(R.id.ll_detail);
			if (this.isBlank(mBean.url)) {
				llDetail.setVisibility(View.GONE);
			}else {
				llDetail.setVisibility(View.VISIBLE);
			}
		}

	}

	private void init() {
		btnDetail = (ImageView) findViewById(R.id.iv_detail);
		btnClose = (ImageView) findViewById(R.id.iv_close);
		btnDetail.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		tvGiftInfo = (TextView) findViewById(R.id.tv_gift_info);
		ivImg = (ImageView) findViewById(R.id.iv_img);
		ivImg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_img:
		// The image and the detail button share one action; a null url makes it do nothing.
		case R.id.iv_detail:
			startPayActivity(mBean.url);

			break;
		case R.id.iv_close:
			finish();
			break;
		default:
			break;
		}
	}

	private void startPayActivity(String url) {
		LogCat.i("url="+url);
		if (url!=null) {
			// Example: "action:pay:abc" becomes "abc"; replace removes every occurrence of the
			// prefix.
			onItemClick(this, url.replace("action:pay:", ""));
			
		}
	}

	private void getGift() {
		if (!isGetting) {
			isGetting=true;
			showProgressDialog("正在领取中..");
			// The URL is SCHEME_JSON + URL_OBTAIN + gift + "&token=" + mBean.token +
			// "&time=<current ms>".
			StringRequest request = new StringRequest(Constants.SCHEME_JSON
					+ Constants.URL_OBTAIN + mBean.gift + "&token="
					+ mBean.token + "&time="
					+ String.valueOf(System.currentTimeMillis()), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (!isFinishing()) {
						isGetting=false;
						closeProgressDialog();
						Log.i("huadebug", "response = " + response);
						if (isBlank(response)) {
							ShakeResultActivity.this
									.showMsg(R.string.str_error_title);
						} else {
							try {
								Gson gson = new Gson();
								ShakeObtainBean bean = gson.fromJson(response,
										ShakeObtainBean.class);
								// "true" shows success; any other result shows failure, and both
								// then close the screen. A reply that parses to null raises here,
								// so only the error message shows and the screen stays.
								if ("true".equals(bean.result)) {
									ShakeResultActivity.this.showMsg("领取成功");
								} else {
									ShakeResultActivity.this.showMsg("领取失败");
								}
								finish();
							} catch (Exception e) {
								ShakeResultActivity.this.showMsg(R.string.str_error_title);
	
							}
	
						}
					}

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError volleyerror) {
					if (!isFinishing()) {
						isGetting=false;
						closeProgressDialog();
						ShakeResultActivity.this.showMsg(R.string.str_error_title);
					}
				}

			}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("gift", mBean.gift);
					params.put("token", token);
					return params;
				}

			};
			mQueue.add(request);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so the slide plays on each close path, including the early finish
		// in onCreate.
		overridePendingTransition(R.anim.slide_top_in, R.anim.slide_bottom_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			// Returning true consumes the back key, so only this finish and its slide animation
			// run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
