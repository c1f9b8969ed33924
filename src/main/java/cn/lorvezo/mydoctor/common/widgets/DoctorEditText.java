/*
 * EditText whose constructors, whether used from code or XML, each call setupStyle after the
 * superclass has applied its attributes.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DoctorEditText extends EditText {

    public DoctorEditText(Context context) {
        super(context);
        setupStyle(context);
    }

    public DoctorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupStyle(context);
    }

    public DoctorEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupStyle(context);
    }

    /**
     * The body is empty, so the field behaves as a plain EditText.
     */
    private void setupStyle(Context context) {
    }

}
