package com.raltenia.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SchemeActivity extends Activity {
	public static final String SchemeActivityTag = "SchemeActivityTag";
	private static final String scheme_agreement = "comhuaorder://";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		String scheme = intent.getScheme();
		Uri uri = intent.getData();
		String dataString = intent.getDataString();
		Log.i("huadebug", "scheme:" + scheme);

		if (uri != null && dataString != null
				&& dataString.startsWith(scheme_agreement)) {
			if (dataString.length() > scheme_agreement.length()) {
				String url = dataString.replace(scheme_agreement, "");
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;

				}
				Log.i("huadebug", "---open scheme url:" + url);
				Intent it = new Intent(this, BaseFragmentActivity.class);
				it.putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL);
				it.putExtra("url", url); 
				// Marks the launch under SchemeActivityTag so the started screen can tell it came
				// from a link.
				it.putExtra(SchemeActivityTag, true);
				startActivity(it);
				finish();
			} else {
				Log.i("huadebug", "---open scheme url: home activity");
				Intent it = new Intent(this, HomeActivity.class);
				startActivity(it);
				finish();
			}
		}

	}
}
