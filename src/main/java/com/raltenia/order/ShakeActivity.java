/*
 * Runs a shake-to-win screen. A ShakeListener reports a shake; the handler stops listening, plays
 * a sound, vibrates and calls startAnim. startAnim reads today's remaining count from
 * SharedPreferences and, if any are left, getGift asks the server through Volley. A won gift opens
 * ShakeResultActivity. The paths of a shake end in resetShakeListener, either directly or once a
 * dialog closes or the result screen returns; it clears isShaking and restarts listening after 500
 * ms. The daily count starts at 3, is keyed by date, and drops after each parsed server reply.
 */
package com.raltenia.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.raltenia.bean.ShakeBean;
import com.raltenia.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShakeActivity extends BaseActionbarActivity implements
		View.OnClickListener {
	Vibrator mVibrator;
	ShakeListener mShakeListener = null;
	TextView tvCount;
	ImageView ivShake;
	protected RequestQueue mQueue;
	public static final int RESULT_SHAKE_OPEN_URL = 1234;
	/**
	 * Posts the delayed rotation start and the listener restarts on the main thread; onDestroy
	 * clears both.
	 */
	private Handler mHanlder = new Handler();

	/**
	 * Set when a shake is being handled, cleared by resetShakeRunnable; keeps startAnim from
	 * acting twice.
	 */
	private boolean isShaking = false;
	String token = "8888888";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_shake);
		super.onCreate(savedInstanceState);
		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		// Replaces the default with the intent's "token" extra, which is null if absent.
		token = this.getIntent().getStringExtra("token");
		tvCount = (TextView) findViewById(R.id.tv_count);
		ivShake = (ImageView) findViewById(R.id.iv_image_shake);
		resetShakeCount();
		mShakeListener = new ShakeListener(this);
		// The HurlStack rewriter strips Constants.SCHEME_JSON from each URL before connecting, so
		// getGift can build URLs with that prefix.
		mQueue = Volley.newRequestQueue(this, new HurlStack(url -> url.replace(Constants.SCHEME_JSON, "")));
		mShakeListener
				.setOnShakeListener(new ShakeListener.OnShakeListener() {
					@Override
					public void onShake() {

						// Listening stops first, so further shakes are ignored until
						// resetShakeListener restarts it.
						mShakeListener.stop();
						startAnim(); // 检查剩余次数并领取礼物
						playMusic();
						startVibrato(); // 开始 震动
					}
				});
		// The 300 ms delay lets the layout pass run first; ivShake's bounds, used as the rotation
		// pivot, are zero before it.
		mHanlder.postDelayed(new Runnable() {

			@Override
			public void run() {
				startRotateAnimation();
			}
		}, 300);

	}

	public void startVibrato() {
		// The pattern alternates off and on: wait 500 ms, buzz 200 ms, wait 500 ms, buzz 200 ms.
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1); // 第一个｛｝里面是节奏数组，
																	// 第二个参数为-1时不重复，否则从pattern的指定下标开始重复
	}

	private void playMusic() {
		try {

			// Each call builds a new MediaPlayer, released when playback completes; a load failure
			// only prints a stack trace.
			AssetFileDescriptor afd = getAssets().openFd("shake_sound.wav");
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	private void startRotateAnimation() {
		int[] location = new int[2];
		ivShake.getLocationOnScreen(location);
		// The pivot is half the width across and 20 px below the image's bottom edge. Three
		// 1-second rotations of 30, -60 and 30 degrees are offset to run one after another.
		int width = (ivShake.getRight() - ivShake.getLeft()) / 2;
		int height = (ivShake.getBottom() - ivShake.getTop());
		final AnimationSet set = new AnimationSet(false);
		set.setRepeatCount(Animation.INFINITE);
		Animation animation = new RotateAnimation(0, 30, width, (height + 20));
		animation.setStartOffset(0);
		animation.setDuration(1000);
		set.addAnimation(animation);
		Animation animation2 = new RotateAnimation(0, -60, width,
				(height + 20));
		animation2.setDuration(1000);
		animation2.setStartOffset(1000);
		set.addAnimation(animation2);
		Animation animation3 = new RotateAnimation(0, 30, width,
				(height + 20));
		animation3.setDuration(1000);
		animation3.setStartOffset(2000);
		set.addAnimation(animation3);
		set.setRepeatCount(1000);
		// onAnimationEnd starts the set again, so the swing keeps going until onDestroy clears it.
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivShake.startAnimation(set);
			}
		});
		ivShake.startAnimation(set);
		
	}

	private void resetShakeCount() {
		int count = getShakeCount();
		// Inserts today's remaining count, coloured red, into the shake_count string.
		tvCount.setText(Html.fromHtml(getString(R.string.shake_count,
				"<font color=#dd3333>" + String.valueOf(count) + "</font>")));
	}

	private void resetShakeListener() {
		// Waits 500 ms before listening again, so the end of the last shake doesn't count as a new
		// one.
		mHanlder.postDelayed(resetShakeRunnable, 500);
	}

	Runnable resetShakeRunnable = new Runnable() {

		@Override
		public void run() {
			// Does nothing once the screen is closing; otherwise it stops any vibration before
			// listening again.
			if (!isFinishing()) {
				isShaking = false;
				if (mShakeListener != null) {
					mVibrator.cancel();
					mShakeListener.start();
				}
			}
		}
	};

	private synchronized void startAnim() {
		if (!isShaking) {
			isShaking = true;
			// 获取今天剩余的次数
			int left = getShakeCount();
			// The count never goes below zero because minusShakeCount stops at 0.
			if (left == 0) {
				this.showMsg(R.string.no_more_chance);
				resetShakeListener();
			} else {
				getGift();
			}

		}
	}

	private void getGift() {
		this.showProgressDialog("");
		// The request is SCHEME_JSON + URL_SHAKE + "?time=<current ms>&token=...&username=...";
		// the time value differs on every request.
		StringRequest request = new StringRequest(Constants.SCHEME_JSON
				+ Constants.URL_SHAKE + "?time="
				+ String.valueOf(System.currentTimeMillis()) + "&token="
				+ token+"&username="+this.getUserName(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!isFinishing()) {
					closeProgressDialog();
					if (isBlank(response)) {
						ShakeActivity.this.showMsg(R.string.str_error_title);
						resetShakeListener();
					} else {
						try {
							Gson gson = new Gson();
							ShakeBean bean = gson.fromJson(response,
									ShakeBean.class);
							// A null bean or a gift of "-1" shows the try-again dialog; anything
							// else opens the result screen.
							if (bean == null) {
								showDiaLog();
							} else {
								if ("-1".equals(bean.gift)) {
									showDiaLog();
								} else {
									startShakeResult(bean);
								}
							}
							// Runs after any reply that parses, won or not; blank replies and
							// parse failures leave the count unchanged.
							minusShakeCount();
						} catch (Exception e) {
							ShakeActivity.this.showMsg(R.string.str_error_title);
							resetShakeListener();
						}

					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyerror) {
				if (!isFinishing()) {
					closeProgressDialog();
					ShakeActivity.this.showMsg(R.string.str_error_title);
					resetShakeListener();
				}
			}

		});

		mQueue.add(request);

	}

	void showDiaLog() {
		if (!isFinishing()) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(null); // 设置标题
			ab.setMessage(R.string.try_shake_again);
			// The only button; it and any other cancel, such as back or a tap outside, restart
			// listening.
			ab.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							ShakeActivity.this.resetShakeListener();
						}
					});
			ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ShakeActivity.this.resetShakeListener();
				}
			});

			AlertDialog dlg = ab.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	}

	private void startShakeResult(ShakeBean bean) {
		if (!isFinishing()) {
			playGetGiftMusic();
			Intent intent = new Intent(this, ShakeResultActivity.class);
			// Copies the token into the bean, so the result screen gets it inside the serialized
			// extra.
			bean.token = token;
			intent.putExtra("shake", bean);
			// onActivityResult restarts listening when the result screen closes, whatever its
			// result code.
			startActivityForResult(intent, 0);
			ShakeActivity.this.overridePendingTransition(R.anim.slide_top_in,
					R.anim.slide_bottom_out);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		resetShakeListener();
		Log.i("huadebug", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void playGetGiftMusic() {
		try {

			AssetFileDescriptor afd = getAssets().openFd("get_gift_sound.wav");
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Returns result code 5 to this screen's caller on back.
		setResult(5);
		super.onBackPressed();
	}

	/**
	 * Returns "" for a null date or a pattern that SimpleDateFormat rejects.
	 */
	public String formatDateByFormat(Date date, String format) { //格式化时间
		String result = "";
		if (date != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				result = sdf.format(date);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	private int getShakeCount() { //获取今天剩余的摇动次数
		SharedPreferences sp = getSharedPreferences("hua", MODE_PRIVATE);
		Date d = new Date(System.currentTimeMillis());
		// The key is today's date as yyyy-MM-dd in the "hua" preferences, so each new day reads
		// the default of 3 with no reset step.
		String key = formatDateByFormat(d, "yyyy-MM-dd");
		int count = sp.getInt(key, 3);

		return count;
	}

	private void minusShakeCount() {
		SharedPreferences sp = getSharedPreferences("hua", MODE_PRIVATE);
		Date d = new Date(System.currentTimeMillis());
		String key = formatDateByFormat(d, "yyyy-MM-dd");
		int count = sp.getInt(key, 3);
		// Holds at 0. commit writes synchronously before the label is refreshed from the stored
		// value.
		if (count > 0) {
			count--;
		}
		sp.edit().putInt(key, count).commit();
		resetShakeCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
		ivShake.clearAnimation();
		mHanlder.removeCallbacks(resetShakeRunnable);
		// Passing null also drops the pending rotation start if the screen closes within 300 ms.
		mHanlder.removeCallbacksAndMessages(null);
	}
}
