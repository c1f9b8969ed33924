/*
 * Drug amount input field built on EditText. Every constructor passes through the three-argument
 * one, which calls init right after the superclass is set up.
 */
package com.evrodor.dingbox.view.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 药量输入框
 */
public class AmountEditText extends EditText {

    public AmountEditText(Context context) {
        // Null attributes and a zero style attribute mean no XML attributes and no default style
        // are applied.
        this(context, null, 0);
    }

    public AmountEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AmountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
    }

    private boolean isValueValided(String text) {


        return false;
    }

    private boolean isRangeValided(String text) {


        return false;
    }
}
