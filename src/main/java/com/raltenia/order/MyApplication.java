package com.raltenia.order;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * The application: sets up Universal Image Loader and clears the app's caches.
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Clears the image loader's caches and the internal and external cache folders.
	 * @return true when every file was deleted
	 */
	public boolean deleteCache() {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.clearMemoryCache();
			loader.clearDiskCache();
		}
		boolean ok = deleteDir(getCacheDir());
		File ext = getExternalCacheDir();
		if (ext != null) {
			ok &= deleteDir(ext);
		}
		return ok;
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 * @return true when nothing is left (also when the file did not exist)
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}
}
