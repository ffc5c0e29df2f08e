/*
 * A pay screen variant that hides the action bar and checks three link prefixes before
 * PayActivity's handling. Pay links open a new PayActivity, the shake action closes this screen,
 * and recording starts RecordActivity with the third colon part of the link as its token.
 */
package com.raltenia.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CheckShakeActivity extends PayActivity {

	View actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = this.findViewById(R.id.rl_actionbar);
		// Relies on the layout set by PayActivity's onCreate containing rl_actionbar.
		actionBar.setVisibility(View.GONE);
	}

	private void startRecordActivity(String url) {
		String[] data = url.split(":");
		Intent intent = new Intent(this, RecordActivity.class);
		if (data != null && data.length == 3) {
			intent.putExtra("token", data[2]);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected boolean hanlderUrl(String url) {
		boolean isHandler = true;
		if (startWith(url, "action:pay:")) {
			startPayActivity(url);
		} else if (startWith(url, "action:showShake")) {
			// Closing returns to whichever screen started this one.
			finish();
		} else if (startWith(url, "action:soundRecord")) {
			startRecordActivity(url);
		} else {
			isHandler = super.hanlderUrl(url);
		}
		return isHandler;
	}

	private void startPayActivity(String url) {
		Intent intent = new Intent(this, PayActivity.class);
		// Needs more than 7 characters after the prefix: "action:pay:12345678" (19 > 18) starts
		// payment, "action:pay:1234567" does nothing. dest is the url with every copy of the
		// prefix removed.
		if (url != null && url.length() > "action:pay:".length() + 7) {

			intent.putExtra("dest",
					url.replace("action:pay:", ""));
			startActivity(intent);
		}
	}

}
