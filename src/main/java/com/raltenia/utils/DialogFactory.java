/*
 * makeAlertDialog returns null for any title and content, and the nested Listener declares no
 * methods.
 */
package com.raltenia.utils;

import android.app.Dialog;

public class DialogFactory {

	public static Dialog makeAlertDialog(String title, String content) {
		return null;
	}
	
	public static interface Listener {
	}


}
