/*
 * Exercises EditTextWithClear's two binders. One keeps a button enabled only while every bound
 * field has text, rechecked on each edit. The other shows a clear view only while its field has
 * text and empties that field when clicked.
 */
package com.raltenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextWithClearTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buttonIsEnabledOnlyWhenAllFieldsHaveText() {
        EditText phone = new EditText(context);
        EditText code = new EditText(context);
        phone.setText("13800000000");
        TextView next = new TextView(context);
        EditTextWithClear.bindEditTextAndButton(next, phone, code);
        // The state is set as soon as the binding is made: phone has text but code is empty, so
        // the button starts disabled.
        assertFalse(next.isEnabled());

        code.setText("1234");
        assertTrue(next.isEnabled());
        // Emptying any single field disables the button again, even though code still holds text.
        phone.setText("");
        assertFalse(next.isEnabled());
    }

    @Test
    public void clearViewShowsWithTextAndEmptiesTheField() {
        EditText phone = new EditText(context);
        View clear = new ImageView(context);
        EditTextWithClear.bindEditTextAndClearView(clear, phone);
        // The hidden state is INVISIBLE rather than GONE, so the clear view keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, clear.getVisibility());

        phone.setText("138");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", phone.getText().toString());
        // Emptying the field through the click counts as an edit too, so the clear view hides
        // itself again.
        assertEquals(View.INVISIBLE, clear.getVisibility());
    }
}
