/*
 * Adapts TextWatcher so a subclass implements only changeText, which gets the whole current text
 * as a String after every edit; the before and during callbacks do nothing.
 */
package com.evrodor.dingcare.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that reports only the new text, after each change.
 */
public abstract class TextChangeListener implements TextWatcher {

    public abstract void changeText(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        changeText(s.toString());
    }
}
