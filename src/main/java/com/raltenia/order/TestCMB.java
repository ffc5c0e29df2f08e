/*
 * Loads a fixed payment page into the WebView when the screen opens, then on each press of the pay
 * button hands a fixed keyboard-request URL, together with that same WebView, to CMBKeyboardFunc.
 */
package com.raltenia.order;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cmb.pb.util.CMBKeyboardFunc;

public class TestCMB  extends FragmentActivity{

	Button btn;
	WebView webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_cmb2);
		btn = (Button) findViewById(R.id.pay);
		webview = (WebView) findViewById(R.id.webview);
		String payUrl = "http://app.shop.example/home/cmbonenet?channel_id=YOUR_CHANNEL_ID&user_id=100&device=MI%204LTE&username=user%40mail.example%7CYOUR_USER_TOKEN&sid=app_az&app_version=3.4&current_time=1478412923657";
		webview.loadUrl(payUrl);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole request is encoded in this query string, so changing its parameters
				// means editing the literal; HandleUrlCall gets the WebView that already holds the
				// page loaded in onCreate.
				String url = "http://cmbls/cmbKeyboard?id=_rbKeyboard_ctl00_cphBody_DrawPwd&password=true&keyboard=number&hint=&length=6&pointy=267&scrollTop=0&documentHeight=576&clientno=6F4E8614A1ED61614DCC27A7C29E80B1465187585122845600000008";
				// A new CMBKeyboardFunc bound to this activity is built on every click, so nothing
				// is kept between presses.
				CMBKeyboardFunc func = new CMBKeyboardFunc(TestCMB.this);
				func.HandleUrlCall(webview, url);
			}
		});
	}
}
