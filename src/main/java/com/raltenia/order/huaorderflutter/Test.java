/*
 * Shows the activity_test layout and does nothing else.
 */
package com.raltenia.order.huaorderflutter;

import android.app.Activity;
import android.os.Bundle;

import com.raltenia.order.R;

public class Test extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);



    }
}
