/*
 * Caches the opening advertisement image on external storage from a background thread. run
 * requires a connection and an image URL beginning with http, makes sure the ad directory exists,
 * and stops if a file named by str2Md5 of the URL is already under AD_PATH. Otherwise the static
 * helpers chain isConnected, getInputStreamFromUrl and getImageBitmapFromUrl to decode the image,
 * and IOUtil saves the result. The stream and bitmap helpers return null rather than throw when
 * the address is malformed, the connection fails or the data cannot be decoded.
 */
package com.raltenia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltenia.bean.AdBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadOpeningAdThread extends Thread {

	private Context mContext;
	private AdBean openingAd;
	
	/**
	 * The ad must be non-null, since run reads its image field without a check.
	 */
	public DownloadOpeningAdThread(Context context, AdBean ad) {
		super();
		this.mContext = context;
		this.openingAd = ad;
	}
	
	@Override
	public void run() {
		downloadOpeningAd();
	}

	private void downloadOpeningAd() {
		if (!isConnected(mContext)) {
			return;
		}
		
		String adImageUrl = openingAd.image;
		if (adImageUrl == null || adImageUrl.length() == 0) {
			return;
		}
		
    	// The prefix test admits both http and https addresses and skips anything else, such as a
    	// relative path.
    	if (!adImageUrl.startsWith("http")) {
    		return;
    	}
    	
    	boolean isCreateAdPathSuccess = IOUtil.createAdPath();
    	if (!isCreateAdPathSuccess) {
    		return;
    	}
    	
    	// Naming the file from the URL makes the existence check a cache hit, so a URL whose image
    	// is already saved is not fetched again.
    	String adName = StringUtils.str2Md5(adImageUrl);
		if (IOUtil.fileISExists(Constants.AD_PATH + adName)){
			return;
		}
		
		
    	// Connectivity is checked again inside the helper; a null bitmap, from no stream or
    	// undecodable data, leaves nothing saved.
    	Bitmap bitmap = getImageBitmapFromUrl(mContext, adImageUrl);
    	try {
    		if (bitmap != null) {
    			LogCat.i("fileName = " + adName);
    			IOUtil.saveImage2AdPath(bitmap, adName);
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
	}
	
	public static Bitmap getImageBitmapFromUrl(Context context, String fileUrl){
		Bitmap bitmap = null;
		InputStream is = getInputStreamFromUrl(context, fileUrl);
		if (is != null) {
			// decodeStream returns null when the bytes are not a decodable image; the stream is
			// closed after decoding either way.
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}
	
	
	/**
	 * 得到连接网络图片的输入流
	 * 
	 * @param context
	 * @param fileUrl
	 * @return 输入流
	 */
	public static InputStream getInputStreamFromUrl(Context context,
			String fileUrl) {

		InputStream is = null;
		// A malformed URL leaves url null and a failed open leaves is null, so callers get null on
		// either failure and must close any stream they receive.
		if (isConnected(context)) {

			URL url = null;
			try {
				url = new URL(fileUrl);
			} catch (MalformedURLException e) {
			}

			if (url != null) {
				try {
					is = url.openStream();
				} catch (IOException e) {
				}
			}

		}
		return is;
	}
	
	/**
	 * 判断网络是否联通
	 * 
	 * @param context
	 * @return true:联通状态 false:断开状态
	 */
	public static boolean isConnected(Context context) {
		// The context must be non-null, because getSystemService is called on it directly.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null test has to
		// come before isConnected.
		return mNetworkInfo != null && mNetworkInfo.isConnected();
	}
}
