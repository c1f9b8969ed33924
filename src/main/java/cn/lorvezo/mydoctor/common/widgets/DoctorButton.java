/*
 * Button whose constructors, whether used from code or XML, each call setupStyle after the
 * superclass has applied its attributes.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DoctorButton extends Button {

    public DoctorButton(Context context) {
        super(context);
        setupStyle(context);
    }

    public DoctorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupStyle(context);
    }

    public DoctorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupStyle(context);
    }

    /**
     * The body is empty, so the button behaves as a plain Button.
     */
    private void setupStyle(Context context) {
    }

}
