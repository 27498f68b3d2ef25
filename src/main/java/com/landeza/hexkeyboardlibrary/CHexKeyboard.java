/*
 * Attaches the hex key layout to a KeyboardView in the host activity and applies each key press to
 * the EditText that has focus in the window. Registering a field hooks its focus and click events,
 * so the pad shows when the field gains focus or is clicked and hides when it loses focus. The
 * system soft keyboard is kept away both for the whole window, from the constructor, and per
 * field. Edits go through the field's Editable and selection, so they work at the caret or over a
 * selected range.
 */
package com.landeza.hexkeyboardlibrary;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hex pad shown in a KeyboardView of the host activity for the registered EditText fields.
 * Digit keys carry their character codes ('0'..'9', 'A'..'F'); the edit keys use the codes below.
 */
public class CHexKeyboard {
    public final static int CODE_DELETE = Keyboard.KEYCODE_DELETE;  // -5
    public final static int CODE_DONE = Keyboard.KEYCODE_CANCEL;    // -3
    /**
     * Any code not matched in onKey is inserted as a character, so these codes must not equal a
     * character code used by a key in the layout.
     */
    public final static int CODE_LEFT = 55000;
    public final static int CODE_RIGHT = 55001;
    public final static int CODE_ALLLEFT = 55002;
    public final static int CODE_ALLRIGHT = 55003;
    public final static int CODE_RETURN = 55004;

    private Activity mHostActivity;
    private KeyboardView mKeyboardView;

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Keys act only on the focused view; with focus on anything but an EditText the key is
            // dropped.
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            if (!(focusCurrent instanceof EditText)) {
                return;
            }
            EditText edittext = (EditText)focusCurrent;
            Editable editable = edittext.getText();
            // Ordered because a selection made backwards has its start after its end; with only a
            // caret both are equal.
            int start = Math.min(edittext.getSelectionStart(), edittext.getSelectionEnd());
            int end = Math.max(edittext.getSelectionStart(), edittext.getSelectionEnd());

            if (primaryCode == CODE_DONE) {
                hideCustomKeyboard();
            } else if (primaryCode == CODE_DELETE) {
                // Removes the one character before the selection start, not the selected range;
                // e.g. "AB3F" with the caret at 2 gives "A3F".
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            } else if (primaryCode == CODE_LEFT) {
                // Moves the caret one place back from the selection start, collapsing any
                // selection.
                if (start > 0) {
                    edittext.setSelection(start - 1);
                }
            } else if (primaryCode == CODE_RIGHT) {
                // Steps one past the selection end, never beyond the text length.
                if (end < edittext.length()) {
                    edittext.setSelection(end + 1);
                }
            } else if (primaryCode == CODE_ALLLEFT) {
                edittext.setSelection(0);
            } else if (primaryCode == CODE_ALLRIGHT) {
                edittext.setSelection(edittext.length());
            } else if (primaryCode == CODE_RETURN) {
                // Moves focus to the next focusable view; this field's focus listener then hides
                // the pad, and a registered field gaining focus shows it again.
                View focusNew = edittext.focusSearch(View.FOCUS_FORWARD);
                if (focusNew != null) {
                    focusNew.requestFocus();
                }
            } else {
                // Any other code is a character that replaces the selection, or is inserted at the
                // caret when nothing is selected; e.g. 'A' (65) over 1..3 of "1234" gives "1A4".
                editable.replace(start, end, Character.toString((char)primaryCode));
            }
        }

        // Only onKey is used; these callbacks exist because the interface requires them.
        @Override public void onPress(int primaryCode) {}
        @Override public void onRelease(int primaryCode) {}
        @Override public void onText(CharSequence text) {}
        @Override public void swipeLeft() {}
        @Override public void swipeRight() {}
        @Override public void swipeDown() {}
        @Override public void swipeUp() {}
    };

    public CHexKeyboard(Activity host, int viewid) {
        mHostActivity = host;
        mKeyboardView = mHostActivity.findViewById(viewid);
        // The key layout comes from R.xml.hexkbd; the key preview popups are turned off.
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, R.xml.hexkbd));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // Keeps the system keyboard hidden for the whole window, in addition to the per-field
        // setting in registerEditText.
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * v supplies the window token for hiding a system keyboard that may already be up; null skips
     * that step.
     */
    public void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if (v != null) {
            ((InputMethodManager)mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void hideCustomKeyboard() {
        // GONE frees the layout space, and disabling the view stops its input while it is hidden.
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    public void registerEditText(int resid) {
        EditText edittext = mHostActivity.findViewById(resid);
        // The system keyboard never opens for this field; the hex pad is shown instead.
        edittext.setShowSoftInputOnFocus(false);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });
        // A click on a field that already has focus fires no focus change, so this brings the pad
        // back after Done closed it.
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });
    }
}
