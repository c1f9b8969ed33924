/*
 * TextView whose constructors, whether used from code or XML, each call setupStyle after the
 * superclass has applied its attributes.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DoctorTextView extends TextView {

    public DoctorTextView(Context context) {
        super(context);
        setupStyle(context);
    }

    public DoctorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupStyle(context);
    }

    public DoctorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupStyle(context);
    }

    /**
     * The body is empty, so the view behaves as a plain TextView.
     */
    private void setupStyle(Context context) {
    }

}
