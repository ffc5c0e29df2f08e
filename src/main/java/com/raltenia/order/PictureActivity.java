/*
 * Lets the user take a photo or pick one from the gallery in a full-width sheet pinned to the
 * bottom of the screen, then uploads it with the act and param values parsed from the "token"
 * extra. A tap starts the camera or the picker for a result, and onActivityResult turns what comes
 * back into a file for upload. upload compresses that file and either sends the copy to CropImage,
 * whose result returns under CUT_RESULT, or passes it straight to readUpload. readUpload posts the
 * file and, on success, finishes with RESULT_JS and the returned "js" callback. isUploading is set
 * by readUpload and cleared when the request ends, and it blocks new captures, picks, crops and
 * posts meanwhile.
 */
package com.raltenia.order;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.raltenia.bean.PicBean;
import com.raltenia.bean.UploadBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.utils.Constants;
import com.raltenia.utils.EnvironmentShare;
import com.raltenia.utils.ImagetUtils;
import com.raltenia.utils.LogCat;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class PictureActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result code sent back on a successful upload, together with the "js" extra that holds the
     * server's js_callback.
     */
    public static final int RESULT_JS = 25731;
    // params
    private PicBean bean;
    View rootView;
    private String photoPath;
    /**
     * Camera output target. init deletes it so a capture from an earlier run is not mistaken for a
     * new one.
     */
    File tempFile = new File(Environment.getExternalStorageDirectory(), "hua/tempfile.jpg");
    /**
     * Overwritten with a PNG on each saveMyBitmap call.
     */
    File uploadFile = new File(Environment.getExternalStorageDirectory(), "hua/uploadfile.tmp");
   
    private static final int TAKE_RESULT = 21;
    private static final int PICK_RESULT = 11;
    /**
     * Shared by the system crop intent and CropImage, so both results go through the same branch.
     */
    private static final int CUT_RESULT = 31;
    TextView btnTake;
    TextView btnPick;
    /**
     * True from the start of a post until onFinishActive, and checked before each capture, pick,
     * crop and post.
     */
    boolean isUploading = false;
    private static int screenHeight = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rootView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_picture2, null);
        // Measuring with zero (UNSPECIFIED) specs gives the layout's natural height, which sizes
        // the window below so the sheet is only as tall as its content.
        rootView.measure(0, 0);
        setContentView(rootView);
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        lp.height = rootView.getMeasuredHeight();
        getWindow().setAttributes(lp);
        
        String content = getIntent().getStringExtra("token");
        LogCat.i("content=" + content);
        // A null bean means the extra could not be parsed, so the activity closes before any
        // listener is set.
        bean = PicBean.getBean(content);
        if (bean == null) {
            finish();
        } else {
            initCacheDir();
            init();
        }
    }

    /**
     * Every close path comes here (back key, cancel, successful upload), so the exit animation
     * always plays.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.dialog_exit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initCacheDir() {
        try {
            File parant = new File(Environment.getExternalStorageDirectory(), "hua");
            // The directory is created only when an SD card is reported present, and any exception
            // is ignored.
            if (!parant.exists() && EnvironmentShare.haveSdCard()) {
                parant.mkdirs();
            }
        } catch (Exception e) {
        }
    }

    protected void init() {
        btnTake = (TextView) findViewById(R.id.tv_take);
        btnPick = (TextView) findViewById(R.id.tv_pic);
        btnTake.setOnClickListener(this);
        btnPick.setOnClickListener(this);
        View cancel = findViewById(R.id.tv_cancle);
        cancel.setOnClickListener(this);
        try {
                // Clears a leftover capture so the TAKE_RESULT length check only sees a photo
                // taken in this session.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_take:
                takePicture();
                break;
            case R.id.tv_pic:
                pickPicture();
                break;
            case R.id.tv_cancle:
                finish();
                break;
            default:
                break;
        }
    }

    private void takePicture() {
        if (!isUploading) {
            if (!EnvironmentShare.haveSdCard()) {
                showMsg("当前sd卡不可用");
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full image to tempFile and returns no
                // bitmap. The TAKE_RESULT branch therefore reads the file, not the intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                startActivityForResult(intent, TAKE_RESULT);
            }
        }
    }

    private void pickPicture() {
        if (!EnvironmentShare.haveSdCard()) {
            showMsg("当前sd卡不可用");
        } else {
            // Unlike takePicture, the SD card is checked before the upload flag, so the message
            // appears even during an upload.
            if (!isUploading) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PICK_RESULT);
            }
        }
    }

    /** 调用系统裁剪图片 */
    private void startPhotoZoom(String path, int size) {
        // Asks the system crop activity for a square crop of size by size pixels, returned as data
        // in the result intent.
        if (!isUploading && !isBlank(path)) {

            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
            intent.putExtra("crop", "true");
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX,outputY 是剪裁图片的宽高
            intent.putExtra("outputX", size);
            intent.putExtra("outputY", size);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, CUT_RESULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("huadebug", "===========================");
        Log.i("huadebug", "======on onActivityResult with pick img==========");
        // A cancelled camera, picker or crop returns here, so nothing is uploaded.
        if (resultCode == RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.i("huadebug", "======requestCode:" + requestCode + "==========");
        switch (requestCode) {
        /** 选择图片 */
            case PICK_RESULT:
                if (data != null) {
                    Uri uri = data.getData();
                    // A file URI already holds the path. Other URIs are looked up through the
                    // content resolver, which reads the DATA column of the first row.
                    if (uri.getScheme().equalsIgnoreCase("file")) {
                        Log.i("huadebug", "======path1:" + uri.getPath() + "==========");
                        upload(new File(uri.getPath()));
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(uri, null, null, null, null);
                            if (cursor.moveToNext()) {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                Log.i("huadebug", "======path2:" + path + "==========");
                                upload(new File(path));
                            }
                        } catch (Exception e) {
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                break;
            /** 照相 */
            case TAKE_RESULT:
                // A zero length means the camera wrote nothing, so no upload starts.
                if (tempFile != null && tempFile.length() > 0) {
                    upload(tempFile);
                }
                break;
            /** 截图 */
            case CUT_RESULT:
                if (data != null) {
                    // CropImage reports the cropped file's path in the "image-path" extra, and
                    // readUpload sends that file as is.
                    photoPath = data.getStringExtra("image-path");
                    Log.i("huadebug", "photoPath=" + photoPath);
                    readUpload(photoPath);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void readUpload(String path) {
        if (!isUploading) {
            isUploading = true;
            showProgressDialog("");
            // Sent as a multipart post: the act and param values from the bean, plus the image
            // file under "data".
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("act", bean.act);
            params.put("param", bean.param);
            params.put("data", new File(path));
            HuaHttpClient.post(PictureActivity.this, "https://img.flowershop.example/api/uppic/", params,
                    new HuaResponseHandler() {
                        @Override
                        public void onSuccessActive(int statusCode, String content) {
                            UploadBean bean = UploadBean.getBean(content);
                            // Only a result of exactly "true" counts as success. Anything else
                            // shows an upload-failed message and keeps the sheet open for another
                            // try.
                            if (bean != null && "true".equals(bean.result)) {
                                Intent data = new Intent();
                                data.putExtra("js", bean.js_callback);
                                setResult(RESULT_JS, data);
                                finish();
                            } else {
                                showMsg("上传失败");
                            }
                        }

                        @Override
                        public void onFailureActive(int statusCode, String content, Throwable error) {
                            showMsg(R.string.network_unavailable);
                        }

                        @Override
                        public void onFinishActive() {
                            super.onFinishActive();
                            // Clearing the flag here, after the request ends, lets another capture
                            // or pick begin.
                            closeProgressDialog();
                            isUploading = false;
                        }
                    });
        }
    }

    // 将图片保存
    public void saveMyBitmap(Bitmap mBitmap) {
        // The old file is deleted and recreated so the PNG below fully replaces it. PNG is
        // lossless, so the quality argument has no effect.
        try {
            if (uploadFile.exists()) {
                uploadFile.delete();
            }
            uploadFile.createNewFile();
        } catch (IOException e1) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(uploadFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();

        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    // 上传图片
    private void upload(File uploadF) {
        // Both branches first compress the image into Constants.DATA_PATH. When crop_image is
        // "true", the compressed copy goes to CropImage, and its result reaches readUpload through
        // CUT_RESULT. Otherwise it is posted at once. Exceptions end the flow with no message.
        try {
            if ("true".equals(bean.crop_image)) {
                String path = ImagetUtils.bitmapCompress(Constants.DATA_PATH, uploadF.getAbsolutePath());
                Log.i("huadebug", "path=" + path);
                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra(CropImage.IMAGE_PATH, path);
                startActivityForResult(intent, CUT_RESULT);
            } else {
                String path = ImagetUtils.bitmapCompress(Constants.DATA_PATH, uploadF.getAbsolutePath());
                readUpload(path);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compresses the file into the hua directory on a new thread after the SD-card check. The
     * isFinishing and blank-path test runs on that background thread.
     */
    private void zoomImage(final File file) {
        if (!EnvironmentShare.haveSdCard()) {
            showMsg("当前sd卡不可用");
        } else {
            final File cacheFile = new File(Environment.getExternalStorageDirectory(), "hua");
            if (cacheFile != null) {
                final String cachePath = cacheFile.getAbsolutePath();
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (file != null) {
                            String newPath = ImagetUtils.bitmapCompress(cachePath, file.getAbsolutePath());
                            if (!isFinishing() && !isBlank(newPath)) {
                            }
                        }
                    }
                };
                t.start();
            }
        }
    }

}
