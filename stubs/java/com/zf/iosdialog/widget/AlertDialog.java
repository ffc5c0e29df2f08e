// Stand-in for the iOS-style dialog library's AlertDialog (com.zf.iosdialog), that no registry
// serves. Written from the app's calls (WebFragment), built over android.app.AlertDialog.
package com.zf.iosdialog.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A chained alert: each button calls its listener with the button view, then the dialog closes. */
public class AlertDialog {
    private final android.app.AlertDialog.Builder builder;

    public AlertDialog(Context context) {
        builder = new android.app.AlertDialog.Builder(context);
    }

    public AlertDialog builder() {
        return this;
    }

    public AlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, click(listener));
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, click(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    /** The platform dialog dismisses itself after a button's listener returns. */
    private static DialogInterface.OnClickListener click(final View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((android.app.AlertDialog) dialog).getButton(which));
            }
        };
    }
}
