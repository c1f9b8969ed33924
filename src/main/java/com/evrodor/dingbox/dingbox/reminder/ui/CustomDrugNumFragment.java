/*
 * Screen for typing a custom medicine quantity on the app's own number keyboard instead of the
 * system one. The keyboard opens once the field is laid out and again on each touch of the field.
 * A touch anywhere else on the root hides it. Pressing OK hands the text to the cached
 * MedicineDetailsFragment, if one is found, and goes back.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.util.TextChangeListener;
import com.evrodor.dingbox.view.keyboard.DrugNumKeyboardView;

/**
 * 药品数量（自定义）
 *
 * <p>data 格式为：无</p>
 */
public class CustomDrugNumFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Input field for the quantity; the custom keyboard writes into it once bound.
   */
  private EditText customData;
  private DrugNumKeyboardView drugNumKeyboardView;
  private TextView title;
  private ImageView back;
  private ImageView delBtn;
  private TextView rightBtn;
  private ViewGroup viewGroup;

  /**
   * Starts with an empty arguments Bundle; this screen takes no input data.
   */
  public CustomDrugNumFragment() {
    final Bundle args = new Bundle();
    setArguments(args);
  }

  /**
   * The field's input type is TYPE_NULL while the custom keyboard is bound and shown, then set
   * back to plain text.
   */
  private void showSoftInput() {
    customData.requestFocus();
    customData.setInputType(InputType.TYPE_NULL);
    drugNumKeyboardView.bindEditText(customData);
    drugNumKeyboardView.showKeyboard();
    customData.setInputType(InputType.TYPE_CLASS_TEXT);


  }

  @Override
  public int getLayoutID() {
    return R.layout.ding_fragment_custom_drug_num;
  }

  @Override
  public void initData() {
    back.setOnClickListener(this);
    delBtn.setOnClickListener(this);
    rightBtn.setOnClickListener(this);
  }

  @Override
  public void initViews(View rootView) {
    title = (TextView)rootView.findViewById(R.id.tv_title);
    delBtn = (ImageView)rootView.findViewById(R.id.del_btn);
    customData = (EditText)rootView.findViewById(R.id.custom_data);
    viewGroup = (ViewGroup)rootView.findViewById(R.id.root);
    drugNumKeyboardView = (DrugNumKeyboardView)rootView.findViewById(R.id.keyboard_view);
    back = (ImageView)rootView.findViewById(R.id.iv_back);
    rightBtn = (TextView)rootView.findViewById(R.id.tv_next);

    title.setText(R.string.ding_drug_num);
    customData.setHint(R.string.ding_custom_drug_num_title);
    customData.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        showSoftInput();
        // Returning true consumes the touch, so the field's own touch handling does not run.
        return true;
      }
    });
    viewGroup.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        drugNumKeyboardView.hideKeyboard();
        // Returning false lets the touch carry on to child views after the keyboard is hidden.
        return false;
      }
    });
    // Posting waits until the field is attached and laid out before showing the keyboard.
    customData.post(new Runnable() {
      @Override
      public void run() {
        showSoftInput();
      }
    });
    drugNumKeyboardView.setmKeyboardListener(new DrugNumKeyboardView.KeyboardListener() {
      @Override
      public void onOK(String line1) {
        MedicineDetailsFragment instance = MedicineDetailsFragment
            .getCachedInstance(getActivity());
        if (instance != null) {
          instance.setDrugNum(line1);
        }
        getActivity().onBackPressed();
      }
    });
    // Neither button starts visible; the text watcher shows the clear button only while the field
    // has text.
    delBtn.setVisibility(View.GONE);
    rightBtn.setVisibility(View.GONE);
    customData.addTextChangedListener(new TextChangeListener() {
      @Override
      public void afterTextChanged(Editable editable) {
        if (editable.length() == 0) {
          delBtn.setVisibility(View.GONE);
        } else {
          delBtn.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.iv_back) {
      drugNumKeyboardView.hideKeyboard();
      getActivity().onBackPressed();
    } else if (v.getId() == R.id.del_btn) {
      // Clearing the text makes the watcher hide the clear button again.
      customData.setText("");
    }
  }

  @Override
  public void showBTNotOpen() {

  }

  @Override
  public void showBTOpen() {

  }

  @Override
  public void showDeviceNoConnect() {

  }

  @Override
  public void showNetConnected() {

  }

  @Override
  public void showNetNoConnect() {

  }
}
