/*
 * Records up to 90 seconds of microphone audio to an .amr file, plays it back and uploads it
 * together with a token. The recording's path and the current token are kept in shared
 * preferences. On init, a recording from an earlier session is reused only when the saved token
 * matches the current one, and is deleted otherwise. The record, play and upload areas are
 * switched on and off by resetButton according to isRecording, isPlaying and isUploading, so each
 * action locks the others until it ends. finish stops both recording and playback so the recorder
 * and player are released on every exit.
 */
package com.raltenia.order;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.raltenia.bean.UploadRecordBean;
import com.raltenia.utils.Constants;
import com.raltenia.utils.EnvironmentShare;
import com.raltenia.utils.NetworkUtil;
import com.raltenia.utils.SharedPreferencesUtils;
import com.raltenia.utils.UploadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RecordActivity extends BaseActionbarActivity {
    Button btnPlay;
    Button btnRecord;
    Button btnUpload;
    RelativeLayout rlRecord;
    RelativeLayout rlPlay;
    RelativeLayout rlUpload;
    private boolean isRecording = false;
    private boolean isPlaying = false;
    private boolean isUploading = false;
    AnimationDrawable animRecord;
    ImageView ivMicrophone;
    TextView tvCountDown;
    CountDownTimer timer;
    private MediaRecorder mediaRecorder;
    private File audioFile;
    private MediaPlayer mediaPlayer;
    private String token;
    /**
     * Raw AsyncTask. Its doInBackground returns an UploadUtils.UploadResult, which onPostExecute
     * casts back.
     */
    AsyncTask task = null;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record);
        token = getIntent().getStringExtra("token");
        // A blank token is replaced with a fixed default, so the token comparison and the upload
        // URL always have a value.
        if (isBlank(token)) {
            token = "8888888";
        }
        super.onCreate(savedInstanceState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
	@Override
	public void finish() {
		// stop and stopPlay each check their own state before touching the recorder or player, so
		// both are called unconditionally here.
		stop();
		stopPlay();
		super.finish();
	}

    @Override
    protected void init() {
        super.init();
        btnPlay = (Button) findViewById(R.id.btn_play);
        btnRecord = (Button) findViewById(R.id.btn_record);
        btnUpload = (Button) findViewById(R.id.btn_upload);
        rlRecord = (RelativeLayout) findViewById(R.id.rl_record);
        rlPlay = (RelativeLayout) findViewById(R.id.rl_play);
        rlUpload = (RelativeLayout) findViewById(R.id.rl_upload);
        rlRecord.setOnClickListener(this);
        rlPlay.setOnClickListener(this);
        rlUpload.setOnClickListener(this);

        // 初始化录音效果
        ivMicrophone = (ImageView) findViewById(R.id.iv_microphone);
        ivMicrophone.setBackgroundResource(R.anim.anim_record);
        animRecord = (AnimationDrawable) ivMicrophone.getBackground();

        // 初始化
        String defaultRecordPath = SharedPreferencesUtils.getValue(getApplicationContext(), "record", null);
        // The previous token is read before the current one overwrites it, so the comparison below
        // sees the last session's value.
        String lastToken = SharedPreferencesUtils.getValue(getApplicationContext(), "token", null);
        SharedPreferencesUtils.save(getApplicationContext(), "token", token);
        Log.i("huadebug", "defaultRecordPath = " + defaultRecordPath);
        Log.i("huadebug", "lastToken = " + lastToken);
        boolean canPlay = false;
        // Example: saved token "A", current "A" and the file still exists, so the recording is
        // reused and play and upload are enabled. With current token "B", the file is deleted and
        // only record is enabled.
        if (isBlank(token) || !token.equals(lastToken)) {
            if (!isBlank(defaultRecordPath) && new File(defaultRecordPath).exists()) {
                try {
                    new File(defaultRecordPath).delete();
                } catch (Exception e) {

                }
            }
        } else {
            if (!isBlank(defaultRecordPath) && new File(defaultRecordPath).exists()) {
                canPlay = true;
                audioFile = new File(defaultRecordPath);
            }
        }
        resetButton(canPlay, true, canPlay);
        if (canPlay) {
            btnRecord.setBackgroundResource(R.drawable.rerecord);
            btnUpload.setBackgroundResource(R.drawable.upload);
        } else {
            btnRecord.setBackgroundResource(R.drawable.record);
            btnUpload.setBackgroundResource(R.drawable.upload_disabled);
        }
        // 倒计时
        tvCountDown = (TextView) findViewById(R.id.tv_countdown);
    }

    /**
     * Enables or disables the clickable layouts and recolors the button text. Only the play
     * button's background is set here, so callers set the record and upload backgrounds
     * themselves.
     */
    private void resetButton(boolean play, boolean record, boolean upload) {
        rlPlay.setEnabled(play);
        rlRecord.setEnabled(record);
        rlUpload.setEnabled(upload);
        setTextColor(btnPlay, play);
        setTextColor(btnRecord, record);
        setTextColor(btnUpload, upload);
        if(play){
        	btnPlay.setBackgroundResource(R.drawable.play);
        }else{
            btnPlay.setBackgroundResource(R.drawable.play_disabled);
        }
    }

    private void setTextColor(Button btn, boolean enable) {
        if (enable) {
            btn.setTextColor(getResources().getColor(R.color.tv_record_default));
        } else {
            btn.setTextColor(getResources().getColor(R.color.tv_record_disable));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_play:
                // One area toggles between play and pause, and the background shows the action the
                // next tap will take.
                if (!isPlaying) {
                    play();
                    btnPlay.setBackgroundResource(R.drawable.pause);
                } else {
                    stopPlay();
                    btnPlay.setBackgroundResource(R.drawable.play);
                }
                break;
            case R.id.rl_record:
                if (!isRecording) {
                    record();
                    btnRecord.setBackgroundResource(R.drawable.stop);
                } else {
                    stop();
                    btnRecord.setBackgroundResource(R.drawable.rerecord);
                }
                break;
            case R.id.rl_upload:
                if (!isUploading) {
                    upload();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the record toggle, when the 90-second timer ends, on a recording error and from
     * finish. The recorder is stopped and released only while recording, but the buttons, timer,
     * animation and countdown text are reset every time.
     */
    private void stop() {
        try {
            if (mediaRecorder != null && isRecording) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // stop throws when nothing was recorded yet; the recorder is still released.
                }
                // Release runs even when stop threw, so the recorder is always freed and nulled.
                mediaRecorder.release();
                mediaRecorder = null;
            }
            isRecording = false;
            resetButton(true, true, true);
            btnRecord.setBackgroundResource(R.drawable.rerecord);
            btnUpload.setBackgroundResource(R.drawable.upload);
            if(timer != null){
            	timer.cancel();
            }
            if (animRecord.isRunning()) {
                animRecord.stop();
            }
            animRecord.selectDrawable(0);
            tvCountDown.setText("");
        } catch (Exception e) {
        }
    }

    // 开始录音
    private void record() {
        if (!EnvironmentShare.haveSdCard()) {
            Toast.makeText(this, "SD不存在，不正常录音！！", Toast.LENGTH_LONG).show();
        } else {
            // Set before setup so that a failure routed to stop still finds the recording state
            // and releases the recorder.
            isRecording = true;
            resetButton(false, true, false);
            btnRecord.setBackgroundResource(R.drawable.stop);
            btnUpload.setBackgroundResource(R.drawable.upload_disabled);
            mediaRecorder = new MediaRecorder();
            // 设置录音的声音来源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置录制的声音的输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            // 设置声音编码格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            try {
                // Only one recording is kept. The old file is deleted, and the new path is saved
                // at once so a later session can find it.
                if (audioFile != null && audioFile.exists()) {
                    audioFile.delete();
                }
                // The name comes from the current time in milliseconds, which gives a new file
                // under hua for each recording.
                audioFile = new File(Environment.getExternalStorageDirectory(), "hua/" + System.currentTimeMillis()
                        + ".amr");
                SharedPreferencesUtils.save(getApplicationContext(), "record", audioFile.getAbsolutePath());
                File parant = audioFile.getParentFile();
                if (!parant.exists()) {
                    parant.mkdirs();
                }
                audioFile.createNewFile();
                mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                isRecording = true;
                // 开始倒计时
                timer = new CountDownTimer(1000 * 90, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (!isFinishing()) {
                            tvCountDown.setText("录音最长90秒，您还可以记录" + (millisUntilFinished / 1000) + "秒");
                        }
                    }

                    @Override
                    public void onFinish() {
                        stop();
                    }
                };
                timer.start();
                // 开始动画
                animRecord.start();
            } catch (IOException e) {
                e.printStackTrace();
                stop();
            }
        }
    }

    // 停止播放
    private void stopPlay() {
        try {
            isPlaying = false;
            // The player is released only if it is still playing. After playback ends naturally,
            // the completion listener has already released it and nulled the field.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            resetButton(true, true, true);
            btnRecord.setBackgroundResource(R.drawable.rerecord);
            btnUpload.setBackgroundResource(R.drawable.upload);
        } catch (Exception e) {
        }
    }

    // 开始播放
    private void play() {
        if (audioFile != null) {
            mediaPlayer = new MediaPlayer();
            try {
                isPlaying = true;
                FileInputStream fis = new FileInputStream(audioFile);
                // The stream can be closed once setDataSource returns, because the player keeps
                // its own reference to the descriptor.
                mediaPlayer.setDataSource(fis.getFD());
                fis.close();
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The buttons are restored only while the activity is still open, but the
                        // player is always released.
                        if (!isFinishing()) {
                            resetButton(true, true, true);
                            btnRecord.setBackgroundResource(R.drawable.rerecord);
                            btnUpload.setBackgroundResource(R.drawable.upload);
                            isPlaying = false;
                        }
                        mp.release();
                        mediaPlayer = null;
                    }

                });
                // While playing, only the play/pause area stays enabled.
                resetButton(true, false, false);
                btnRecord.setBackgroundResource(R.drawable.record_disabled);
                btnUpload.setBackgroundResource(R.drawable.upload_disabled);
            } catch (Exception e) {
                e.printStackTrace();
                // Releases the player created above, so a failed open leaves no player behind and
                // the buttons return to their normal state.
                mediaPlayer.release();
                mediaPlayer = null;
                showMsg("播放录音失败");
                resetButton(true, true, true);
                btnRecord.setBackgroundResource(R.drawable.rerecord);
                btnUpload.setBackgroundResource(R.drawable.upload);
                isPlaying = false;
            }
        }
    }

    // 上传录音
    private void upload() {
        if (!isUploading) {
            task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    UploadUtils util = new UploadUtils();
                    // Posts audioFile as audio/amr to the voice URL, with the token in the query
                    // string and also passed to UploadUtils.
                    return util.post(Constants.URL_VOICE+"?token="+token, audioFile, "audio/amr",token);
                }

                @Override
                protected void onPostExecute(Object obj) {
                    super.onPostExecute(obj);
                    if (!isFinishing()) {
                        resetButton(true, true, true);
                        btnRecord.setBackgroundResource(R.drawable.rerecord);
                        btnUpload.setBackgroundResource(R.drawable.upload);
                        isUploading = false;
                        // A null result resets the buttons and closes the dialog without any
                        // message.
                        if (obj != null) {
                            UploadUtils.UploadResult result = (UploadUtils.UploadResult) obj;
                            if (!result.uploadSuccess) {
                                showMsg("上传失败");
                            } else {
                                Gson gson = new Gson();
                                try {
                                    // The response body is parsed with Gson. A parse error, or a
                                    // result other than "true", shows the upload-failed message.
                                    UploadRecordBean bean = gson.fromJson(result.returnStr, UploadRecordBean.class);
                                    if ("true".equals(bean.result)) {
                                        showMsg("上传成功");
                                    } else {
                                        showMsg("上传失败");
                                    }
                                } catch (Exception e) {
                                    showMsg("上传失败");
                                }
                            }
                        }
                        closeProgressDialog();
                    }
                }
            };
            // The flag is set and the buttons locked only when the network check passes. Otherwise
            // only a message is shown, and another tap can try again.
            if (NetworkUtil.checkNetwork(getApplicationContext())) {
                isUploading = true;
                resetButton(false, false, false);
                btnRecord.setBackgroundResource(R.drawable.record_disabled);
                btnUpload.setBackgroundResource(R.drawable.upload_disabled);
                task.execute();
                // The dialog is closed in onPostExecute, and only if the activity has not started
                // finishing.
                showProgressDialog("正在上传录音..");
            } else {
                showMsg(R.string.network_unavailable);
            }
        }
    }

}
