/*
 * Formats phone input as digit groups of three, four and four, separated by spaces and capped at
 * 11 digits. A TextWatcher saves the text before each edit. It then either restores that saved
 * text (for non-digit input, a twelfth digit or a deleted separator space) or rebuilds the spaced
 * text and moves the cursor. Each rewrite removes the watcher around setText, so the rewrite does
 * not re-enter it. getPhoneNum returns the digits without spaces.
 */
package com.raltenia.widge;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Pattern;

public class PhoneEditText extends EditText {
    private static String SPACE = " ";
    public String getPhoneNum(){
        return getText().toString().replaceAll(SPACE,"");
    }
    public PhoneEditText(Context context) {
        super(context);
        init();
    }
    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init(){
        setLongClickable(false);
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(new TextWatcher() {
            // Text before the current edit, used to undo rejected edits and to see which character
            // a deletion removed.
            String beforeC="";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeC= s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Pattern p = Pattern.compile("[ 0-9]*");
                // Any character besides digits and spaces rolls back to the previous text,
                // trimmed.
                if (!p.matcher(s).matches()) {
                    removeTextChangedListener(this);
                    setText(beforeC.trim());
                    setRightSelection(start);
                    addTextChangedListener(this);
                } else if (before <= count) {
                    String str = s.toString().replaceAll(SPACE, "");
                    if (str.length() > 11) {
                        removeTextChangedListener(this);
                        setText(beforeC);
                        setRightSelection(start);
                        addTextChangedListener(this);
                    } else {
                        StringBuilder sb1 = new StringBuilder(str);
						int adjust = 0;
						// Turns start, a position in spaced text, into a digit index: positions
						// from 9 follow two spaces, and positions from 4 follow one.
						if (start >= 9) {
							start -= 2;
						} else if (start >= 4) {
							start -= 1;
						}
						// The new cursor is one past the inserted digit plus the spaces before it:
						// digit index 7 or more has two spaces before it, 2 or more has one.
						// Typing 8 at the end of "123 4567" gives start 8, digit index 7, adjust
						// 3, and cursor 10 in "123 4567 8".
						if (start >= 7) {
							adjust += 2;
						} else if (start >= 2) {
							adjust += 1;
						}
						adjust += 1;
                        // Inserting at 7 before inserting at 3 keeps the first index valid, so
                        // "12345678901" becomes "123 4567 8901".
                        if (sb1.length() > 7) {
                            sb1.insert(7, SPACE);
                        }
                        if (sb1.length() > 3) {
                            sb1.insert(3, SPACE);
                        }
						removeTextChangedListener(this);
						setText(sb1.toString());
						setRightSelection(start + adjust);
						addTextChangedListener(this);
					}
				} else {
                    int selection = getSelectionStart();
                    if (selection > 0) {
                        // When the removed character was a separator space, the old text comes
                        // back with the cursor at the deletion point, just before that space.
                        if (SPACE.equals(beforeC.subSequence(selection, selection + 1))) {
                            removeTextChangedListener(this);
                            setText(beforeC);
                            setRightSelection(selection);
                            addTextChangedListener(this);
                        }else{
                            String str = s.toString().replaceAll(SPACE, "");
                            StringBuilder sb = new StringBuilder(str);
                            if (sb.length() > 7) {
                                sb.insert(7, SPACE);
                            }
                            if (sb.length() > 3) {
                                sb.insert(3, SPACE);
                            }
                            removeTextChangedListener(this);
                            setText(sb.toString().trim());
                            setRightSelection(start);
                            addTextChangedListener(this);
                        }

                    }else{
                        String str = s.toString().replaceAll(SPACE, "");
                        StringBuilder sb = new StringBuilder(str);
                        if (sb.length() > 7) {
                            sb.insert(7, SPACE);
                        }
                        if (sb.length() > 3) {
                            sb.insert(3, SPACE);
                        }
                        removeTextChangedListener(this);
                        setText(sb.toString().trim());
                        setRightSelection(start);
                        addTextChangedListener(this);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /**
     * Clamps to [0, text length] so positions worked out from the old text cannot make
     * setSelection throw.
     */
    private void setRightSelection(int s) {
        int len = getText().length();

        if (s < 0) {
            setSelection(0);
        } else if (s > len) {
            setSelection(len);
        } else {
            setSelection(s);
        }
    }
}
