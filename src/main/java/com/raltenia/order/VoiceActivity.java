/*
 * Shows a full-width panel anchored to the bottom of the screen that records speech through the
 * iFlytek recognizer and returns the recognized text to the caller. onCreate reads an optional
 * "url" extra into a SpeechBean whose fields adjust the silence timeouts, the ASR_PTT value and
 * the tip text, and init then sizes the window, builds the recognizer and starts listening at
 * once. Result pieces arrive in the listener and are stored by their "sn" key in arrival order.
 * End of speech, the close button and Back all go through handlerSpeech, which joins the pieces
 * 500 ms later and either finishes with RESULT_CODE_VOICE or shows the retry prompt.
 */
package com.raltenia.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenia.bean.SpeechBean;
import com.raltenia.utils.JsonParser;
import com.raltenia.utils.LogCat;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class VoiceActivity extends BaseActivity implements android.view.View.OnClickListener {
    
    /**
     * The LinkedHashMap keeps insertion order, so the text joined in handlerSpeech follows the
     * order the pieces arrived in; a piece with a repeated sn replaces the earlier one.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    ImageView ivAnim;
    ImageView ivClose;
    ImageView ivTryAgain;
    
    SpeechBean mBean;
    private View rootView;
    private int screenHeight;
    private TextView tvTip;
    
    /**
     * The result code passed to setResult on success, so callers must compare against this value
     * rather than RESULT_OK.
     */
    public static final int RESULT_CODE_VOICE = 52132;
    
    
    SpeechRecognizer mIat = null;
    private String mEngineType = SpeechConstant.TYPE_CLOUD;
    
    
    private RecognizerListener mRecoListener = new RecognizerListener() {
        
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            
            
        }
        
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d("Result:", results.getResultString());
            printResult(results);
        }
        
        @Override
        public void onError(SpeechError error) {
            // Callbacks can arrive after the activity has started finishing, when touching the
            // views is pointless.
            if (isFinishing() || error == null) {
                return;
            }
            // Error code 10118 gets the try-again tip; every other error shows the SDK's own plain
            // description instead.
            if (error.getErrorCode() == 10118) {
                resetTipTryAgain();
            } else {
                showMsg(error.getPlainDescription(true));
            }
            
        }
        
        @Override
        public void onEndOfSpeech() {
            // Stops the pulsing microphone animation and schedules the delayed handling of the
            // collected text.
            if (!isFinishing()) {
                ivAnim.clearAnimation();
                handlerSpeech();
            }
            
        }
        
        @Override
        public void onBeginOfSpeech() {
            ivAnim.startAnimation(animation);
            // Clearing here keeps a retry from appending its text to the pieces of the previous
            // attempt.
            mIatResults.clear();
            
        }
        
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            
            
        }
    };
    private Handler mHandler = new Handler();
    
    int getLayout() {
        return R.layout.activity_voice;
    }
    
    View getRootView() {
        return findViewById(R.id.rootview);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String url = getIntent().getStringExtra("url");
            Log.i("huadebug", "===vocie url==" + url);
            // mBean stays null when the extra is absent or blank; every later use checks for null
            // and falls back to the defaults.
            if (!isBlank(url)) {
                mBean = SpeechBean.getBean(url);
            }
        }
        setContentView(getLayout());
        rootView = getRootView();
        // An unspecified measure gives the root view a measured height before any layout pass,
        // which init uses as the window height.
        rootView.measure(0, 0);
        init();
        finishOnTouchOutside();
    }
    
    @SuppressLint("NewApi")
    private void finishOnTouchOutside() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(true);
        }
    }
    
    private void init() {
        screenHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // The window spans the full width at the bottom of the screen and is exactly as tall as
        // the measured content.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.gravity = Gravity.BOTTOM;
        lp.height = rootView.getMeasuredHeight();
        this.getWindow().setAttributes(lp);
        
        ivAnim = findImageViewById(R.id.iv_activity_try_anim);
        // With 30 repeats the 2000 ms pulse plays 31 times, so it runs for at most 62 seconds
        // unless it is cleared earlier at end of speech.
        animation.setDuration(2000L);
        animation.setRepeatCount(30);
        
        tvTip = findTextViewById(R.id.tv_activity_voice_tip);
        
        
        ivTryAgain = findImageViewById(R.id.iv_activity_try_again);
        ivTryAgain.setOnClickListener(this);
        
        ivClose = findImageViewById(R.id.iv_activity_voice_close);
        ivClose.setOnClickListener(this);
        // initSpeek has to run before startListener because it is where mIat is created.
        initSpeek();
        startListener();
    }
    
    private void initSpeek() {
        mIat = SpeechRecognizer.createRecognizer(this, null);
        // By default the recognizer gives up after 4000 ms of leading silence and ends after 1000
        // ms of trailing silence; when auto_hide is "false", both become 30000 ms.
        String VAD_BOS = "4000";
        String VAD_EOS = "1000";
        if (mBean != null && "false".equals(mBean.auto_hide)) {
            VAD_BOS = "30000";
            VAD_EOS = "30000";
        }
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        mIat.setParameter(SpeechConstant.VAD_BOS, VAD_BOS);
        
        mIat.setParameter(SpeechConstant.VAD_EOS, VAD_EOS);
        
        // The default is "0" unless the bean supplies a non-blank asr_ppt.
        String asr_ptr = "0";
        if (mBean != null && !isBlank(mBean.asr_ppt)) {
            asr_ptr = mBean.asr_ppt;
        }
        mIat.setParameter(SpeechConstant.ASR_PTT, asr_ptr);
        mIat.setParameter(SpeechConstant.ASR_DWA, "1");
        resetTipSpeech();
    }
    
    
    private void startListener() {
        mIat.startListening(mRecoListener);
        // The try-again button stays disabled while listening and is re-enabled only by
        // onResultFailure.
        ivTryAgain.setEnabled(false);
    }
    
    
    private void printResult(RecognizerResult results) {
        try {
            // Any parse exception drops this piece entirely. If "sn" is missing, optString yields
            // an empty key, so such pieces overwrite one another.
            String text = JsonParser.parseIatResult(results.getResultString());
            String sn = new JSONObject(results.getResultString()).optString("sn");
            LogCat.i("sn=" + text);
            mIatResults.put(sn, text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    
    private void handlerSpeech() {
        
        // With the long 30000 ms timeouts the recognizer would keep listening, so it is stopped
        // explicitly here; any exception from the stop is ignored.
        if (mBean != null && "false".equals(mBean.auto_hide)) {
            try {
                if (mIat.isListening()) {
                    mIat.stopListening();
                }
            } catch (Exception e) {
            }
        }
        
        // The results are read 500 ms later, so onResult calls that arrive within that window are
        // still included in the joined text.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                StringBuffer resultBuffer = new StringBuffer();
                for (String key : mIatResults.keySet()) {
                    resultBuffer.append(mIatResults.get(key));
                }
                String result = resultBuffer.toString();
                LogCat.i("result=" + result);
                // A blank join means nothing usable was recognized, so the screen stays open with
                // the retry prompt instead of finishing.
                if (isBlank(result)) {
                    onResultFailure();
                } else {
                    onResultSuccess(result);
                }
                
            }
        }, 500);
        
    }
    
    private void resetTipTryAgain() {
        tvTip.setText(R.string.activity_voice_try_again);
    }
    
    private void resetTipSpeech() {
        if (mBean != null && !isBlank(mBean.title)) {
            tvTip.setText(mBean.title);
        } else {
            tvTip.setText(R.string.activity_voice_speek);
        }
    }
    
    
    private void onResultFailure() {
        resetTipTryAgain();
        ivTryAgain.setEnabled(true);
    }
    
    private void onResultSuccess(String result) {
        Intent intent = new Intent();
        // The recognized text is returned under the extra "key".
        intent.putExtra("key", result);
        this.setResult(RESULT_CODE_VOICE, intent);
        this.finish();
        
    }
    
    /**
     * Every finish path, including success, plays the dialog_exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.dialog_exit);
    }
    
    /**
     * These helpers set no "url" extra, so a screen launched through them always runs with mBean
     * null and the default settings.
     */
    public static void startActivity(Activity activity, Class clazz) {
        Intent intent = new Intent(activity, clazz);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.dialog_enter, 0);
        
    }
    
    public static void startActivityForResult(Activity activity,
                                              Class clazz, int reqCode) {
        Intent intent = new Intent(activity, clazz);
        activity.startActivityForResult(intent, reqCode);
        activity.overridePendingTransition(R.anim.dialog_enter, 0);
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        boolean handled;
        // Back does not close the screen directly; it only finishes through handlerSpeech when
        // text was recognized, and otherwise shows the retry prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handlerSpeech();
            handled = true;
            
        } else {
            handled = super.onKeyDown(keyCode, keyevent);
        }
        return handled;
    }
    
    /**
     * Grows the image from 1.0 to 1.4 times its size around its centre.
     */
    final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f) {
        
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f) {
            
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                
                
            }
        };
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            
            super.applyTransformation(interpolatedTime, t);
            // The alpha is set after the scale matrix is applied, so the image fades from fully
            // opaque to invisible over each pulse; at half time it is 1.4 scale away by half,
            // alpha 0.5.
            t.setAlpha(1f - interpolatedTime);
            
        }
    };
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_activity_voice_close:
                close();
                break;
            case R.id.iv_activity_try_again:
                tryAgain();
                break;
        }
        
    }
    
    private void close() {
        // Closing follows the same path as Back, so text that was already recognized is still
        // returned.
        handlerSpeech();
        
    }
    
    private void tryAgain() {
        // Restarts recognition, which disables the button again, and restores the original tip
        // text.
        startListener();
        resetTipSpeech();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending handlerSpeech runnable so it cannot run after destruction, then
        // cancels and releases the recognizer.
        mHandler.removeCallbacksAndMessages(null);
        if (mIat != null) {
            mIat.cancel();
            mIat.destroy();
        }
    }
}
