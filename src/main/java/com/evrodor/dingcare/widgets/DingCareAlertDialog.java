/*
 * Two-button alert built on BaseDialogFragment: the factories pack message, button texts and flags
 * into the arguments and keep the listener in a field, getArgsData unpacks them, initViews wires
 * the buttons and initData fills in the texts. onStart sizes the window to five sixths of the
 * screen width and blocks outside taps, and onViewCreated applies the back-key setting after the
 * base setup.
 */
package com.evrodor.dingcare.widgets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingcare.R;

/**
 * 实现对Alert的二次封装
 */
public class DingCareAlertDialog extends BaseDialogFragment {

  // 监听接口
  public interface DialogListener {
    void onOKClick(BaseDialogFragment dialog);

    void onCancleClick(BaseDialogFragment dialog);
  }

  // 获取结果的key值
  public static final String DIALOG_MSG_KEY = "dialog_msg_key";
  public static final String DIALOG_LISTENER_KEY = "dialog_listener_key";
  public static final String DIALOG_CANCLE_KEY = "dialog_cancle_key";
  public static final String LEFT_BTN_IS_SHOW_KEY = "left_btn_is_show";
  public static final String LEFT_BTN_TEXT_KEY = "leftBtnText";
  public static final String RIGHT_BTN_TEXT_KEY = "rightBtnText";

  // 接口回调
  private DialogListener okListener;
  // 确认按钮
  private TextView okButton;
  // 取消按钮
  private TextView cancelButton;
  // 显示的信息
  private TextView msg;
  // 显示的信息内容
  private String alertMsg;
  //点击返回键是否关闭dialog
  private boolean cancle;
  //是否显示取消按钮
  private boolean bIsShowLeftBtn = true;

  /**
   * Passes fixed Chinese cancel and OK labels and leaves the left button shown.
   */
  public static DingCareAlertDialog newInstance(boolean isCancle, String msgStr,
      DialogListener okListener) {
    return newInstance(isCancle, msgStr, "取消", "确定", okListener);
  }

  public static DingCareAlertDialog newInstance(boolean isCancle, String msgStr, String leftBtn,
      String rightBtn, DialogListener okListener) {
    DingCareAlertDialog dialog = new DingCareAlertDialog();
    Bundle args = new Bundle();
    args.putBoolean(DIALOG_CANCLE_KEY, isCancle);
    args.putString(DIALOG_MSG_KEY, msgStr);
    args.putString(LEFT_BTN_TEXT_KEY, leftBtn);
    args.putString(RIGHT_BTN_TEXT_KEY, rightBtn);
    dialog.setArguments(args);
    dialog.setOkListener(okListener);
    return dialog;
  }

  /**
   * The only factory that stores the left-button flag; the others rely on its default of true.
   */
  public static DingCareAlertDialog newInstance(boolean isCancle, boolean isLeftBtnShow,
      String msgStr, String leftBtn, String rightBtn, DialogListener okListener) {
    DingCareAlertDialog dialog = new DingCareAlertDialog();
    Bundle args = new Bundle();
    args.putBoolean(DIALOG_CANCLE_KEY, isCancle);
    args.putBoolean(LEFT_BTN_IS_SHOW_KEY, isLeftBtnShow);
    args.putString(DIALOG_MSG_KEY, msgStr);
    args.putString(LEFT_BTN_TEXT_KEY, leftBtn);
    args.putString(RIGHT_BTN_TEXT_KEY, rightBtn);
    dialog.setArguments(args);
    dialog.setOkListener(okListener);
    return dialog;
  }

  /**
   * Defaults when a key is missing: an empty message, the back key disabled and the left button
   * shown.
   */
  @Override public void getArgsData() {
    if (getArguments() != null) {
      alertMsg = getArguments().getString(DIALOG_MSG_KEY, "");
      cancle = getArguments().getBoolean(DIALOG_CANCLE_KEY, false);
      bIsShowLeftBtn = getArguments().getBoolean(LEFT_BTN_IS_SHOW_KEY, true);
    }
  }

  @Override public int getLayoutID() {
    return R.layout.ding_alertdialog_layout;
  }

  @Override public void initData() {
    msg.setText(alertMsg);
    // The resource texts apply when the key is missing or holds null, so passing null button texts
    // to a factory gives the resource labels.
    String leftBtnText = getArguments().getString(LEFT_BTN_TEXT_KEY, getString(R.string.ding_cancel));
    String rightBtnText = getArguments().getString(RIGHT_BTN_TEXT_KEY, getString(R.string.ding_ok));
    cancelButton.setText(leftBtnText);
    okButton.setText(rightBtnText);
  }

  @Override public void initViews(View parent) {
    msg = (TextView) parent.findViewById(R.id.ding_alertdialog_layout_msg);
    cancelButton = (TextView) parent.findViewById(R.id.ding_alertdialog_layout_cancelbutton);
    okButton = (TextView) parent.findViewById(R.id.ding_alertdialog_layout_okbutton);
    // The removal is requested before the listener runs, so onCancleClick need not close the
    // dialog itself.
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finalDismiss();
        if (okListener != null) {
          okListener.onCancleClick(DingCareAlertDialog.this);
        }
      }
    });

    // With a listener the dialog stays open and onOKClick must close it; OK dismisses only when no
    // listener is set.
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (okListener != null) {
          okListener.onOKClick(DingCareAlertDialog.this);
        } else {
          finalDismiss();
        }
      }
    });

    // When the left button is hidden, the two placeholder views are shown in its place.
    if (!bIsShowLeftBtn){
      cancelButton.setVisibility(View.GONE);
      parent.findViewById(R.id.ding_alertdialog_placeholder1).setVisibility(View.VISIBLE);
      parent.findViewById(R.id.ding_alertdialog_placeholder2).setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after the base onCreate has already read the arguments; setStyle still takes effect
    // because the dialog itself is created later.
    setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
  }

  @Override
  public void onStart() {
    super.onStart();
    WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
    //设置宽度
    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
    int width = displayMetrics.widthPixels;
    // Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives 1080 * 5
    // / 6 = 900 pixels.
    params.width = width * 5 / 6;
    getDialog().getWindow().setAttributes(params);
    // dialog外部不可以点击
    getDialog().setCanceledOnTouchOutside(false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the base has built views and data; cancle false, the default, makes the back key
    // do nothing.
    setBackEnable(cancle);
  }

  public void setOkListener(DialogListener ok) {
    okListener = ok;
  }
}
