package com.seldario.small.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Acts as a tap on an input field would.
 */
public class ViewTouch {

    /**
     * Puts the focus in the field and opens the keyboard for it.
     */
    public static void tap(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
