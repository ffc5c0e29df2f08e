/*
 * Reads the download type and FileInfo extras from its launch intent and, only when they describe
 * a finished download with a file path, starts a view intent for that file as an Android package.
 */
package com.raltenia.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.raltenia.order.DownloadApkService.FileInfo;

import java.io.File;

/**
 * Opens the system installer on the APK that DownloadApkService downloaded, then closes.
 */
public class InstallActivity extends Activity {
	/** DownloadApkService's type for a finished download. */
	private static final int TYPE_DOWNLOAD_SUCCESS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		FileInfo info = (FileInfo) intent.getSerializableExtra("info");
		if (intent.getIntExtra("type", 0) == TYPE_DOWNLOAD_SUCCESS && info != null
				&& info.filePath != null) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(new File(info.filePath)),
					"application/vnd.android.package-archive");
			// NEW_TASK lets the installer open in its own task, since this activity finishes at
			// once.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		}
		// Finishes on every path, so this screen never stays open.
		finish();
	}
}
