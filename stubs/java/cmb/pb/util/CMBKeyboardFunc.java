// Stand-in for China Merchants Bank's one-net pay keyboard (cmb.pb.util.CMBKeyboardFunc): the bank's
// password keyboard is not rebuilt; it takes the keyboard URL and pays nothing.
package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

public class CMBKeyboardFunc {

    public CMBKeyboardFunc(Activity activity) {
    }

    /** True when the URL is a call for the bank's keyboard. */
    public boolean HandleUrlCall(WebView webView, String url) {
        return url != null && url.contains("cmbls/cmbKeyboard");
    }
}
