/*
 * Wraps an EditText placed inside it in XML and adds a checkbox from view_password that switches
 * that text between masked and plain. After inflation the first EditText child becomes the target,
 * the checkbox listener swaps its transformation method, and the starting state comes from
 * android:checked, which only the two-argument constructor reads.
 */
package com.evrodor.dingcare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evrodor.dingcare.R;

public class PasswordLayout extends RelativeLayout {

  private CheckBox passwordCb;

  /**
   * Starting checkbox state; stays false unless the two-argument constructor read android:checked
   * as true.
   */
  boolean isChecked;

  private EditText target;

  public PasswordLayout(Context context) {
    super(context);
  }

  public PasswordLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    int[] attr = new int[] { android.R.attr.checked };
    TypedArray a = context.obtainStyledAttributes(attrs, attr);
    isChecked = a.getBoolean(0, false);
    a.recycle();
  }

  public PasswordLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Scans direct children in order and keeps the first EditText; later ones are ignored, and
   * target stays null if there is none.
   */
  private void findEditText() {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child instanceof EditText) {
        target = (EditText) child;
        break;
      }
    }
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_password, this);
    passwordCb = (CheckBox) findViewById(R.id.password_cb);
    findEditText();
    passwordCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        if (isChecked) {
          target.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
          target.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        target.setSelection(target.getText().length());
      }
    });
    // CompoundButton notifies only on a real change, so false on an unchecked box runs no listener
    // and the field keeps its own masking.
    passwordCb.setChecked(isChecked);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    findEditText();
    init();
  }
}
