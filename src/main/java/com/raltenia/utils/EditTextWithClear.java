/*
 * Wires EditText fields to the views that depend on them through text watchers: one binding shows
 * a clear control only while its field has text, and the other keeps a button enabled only while
 * all given fields are filled. Both bindings set the starting state when they are made, and
 * Watcher lets each listener override only afterTextChanged.
 */
package com.raltenia.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextWithClear {

    /** The clear view shows only while the field has text; a tap on it empties the field. */
    public static void bindEditTextAndClearView(final View clear, final EditText editText) {
        // Sets the starting visibility, since the watcher only reacts to later edits.
        clear.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        editText.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /** The button is enabled only while every field has text, from the bind on. */
    public static void bindEditTextAndButton(final TextView button, final EditText... editTexts) {
        Watcher watcher = new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean allFilled = true;
                for (EditText et : editTexts) {
                    // TextUtils.isEmpty counts null and zero length as empty; with no fields
                    // passed, the loop never runs and the button ends up enabled.
                    allFilled &= !TextUtils.isEmpty(et.getText());
                }
                button.setEnabled(allFilled);
            }
        };
        for (EditText et : editTexts) {
            et.addTextChangedListener(watcher);
        }
        // Runs the check once with a null Editable, which the watcher ignores, to set the button's
        // starting state.
        watcher.afterTextChanged(null);
    }

    private abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
