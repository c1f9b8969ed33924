/*
 * Shows a confirm dialog with a message and two buttons. One of the newInstance factories sets it
 * up through its arguments bundle, and the listener is kept in a plain field. The base-class hooks
 * split the work: getArgsData copies the message, back-key flag and left-button visibility into
 * fields, initViews finds the views and wires the clicks, and initData fills in the text, so
 * initViews must run before initData. onStart then sizes the window to five sixths of the screen
 * width and stops touches outside from closing it.
 */
package com.evrodor.dingbox.base.uibase.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseDialogFragment;

/**
 * 项目名称：EvroDor
 * 类描述：自定义提示弹框：
 */
public class DingAlertDialog extends BaseDialogFragment {

    public static final String DIALOG_MSG_KEY = "dialog_msg_key";
    public static final String DIALOG_CANCLE_KEY = "dialog_cancle_key";
    public static final String DIALOG_LISTENER_KEY = "dialog_listener_key";
    public static final String LEFT_BTN_TEXT_KEY = "leftBtnText";  //取消按钮文字key
    public static final String RIGHT_BTN_TEXT_KEY = "rightBtnText"; //确定按钮文案key
    public static final String LEFT_BTN_IS_SHOW_KEY = "left_btn_is_show"; //取消按钮是否显示

    /**
     * Starts as true so the cancel button shows when the arguments lack LEFT_BTN_IS_SHOW_KEY, as
     * with the two factories that take no visibility flag.
     */
    private boolean bIsShowLeftBtn = true; //是否显示取消按钮

    private String alertMsg;

    /**
     * Back-key switch read from the arguments and handed to setBackEnable once the view exists.
     */
    private boolean cancle;

    /**
     * Kept only in this field, not in the arguments, so an instance the framework re-creates has
     * no listener until setOkListener is called again; both click handlers check it for null.
     */
    private DialogListener okListener;

    private TextView msg;
    private TextView cancelButton;
    private TextView okButton;

    public static DingAlertDialog newInstance(boolean cancle,
            String msg,
            DialogListener okListener) {
        // Passes the literal button texts 取消 and 确定, so the ding_cancel and ding_ok fallbacks in
        // initData are not used on this path.
        return newInstance(cancle, msg, "取消", "确定", okListener);
    }

    public static DingAlertDialog newInstance(boolean cancle,
            String msg,
            String leftBtnText,
            String rightBtnText,
            DialogListener okListener) {
        DingAlertDialog dialog = new DingAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(DIALOG_CANCLE_KEY, cancle);
        bundle.putString(DIALOG_MSG_KEY, msg);
        bundle.putString(LEFT_BTN_TEXT_KEY, leftBtnText);
        bundle.putString(RIGHT_BTN_TEXT_KEY, rightBtnText);
        dialog.setArguments(bundle);
        dialog.setOkListener(okListener);
        return dialog;
    }

    /**
     * Only factory that stores LEFT_BTN_IS_SHOW_KEY; passing false hides the cancel button in
     * initViews and shows two placeholder views in its place.
     */
    public static DingAlertDialog newInstance(boolean cancle,
            boolean bIsShowLeftBtn,
            String msg,
            String leftBtnText,
            String rightBtnText,
            DialogListener okListener) {
        DingAlertDialog dialog = new DingAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(DIALOG_CANCLE_KEY, cancle);
        bundle.putBoolean(LEFT_BTN_IS_SHOW_KEY, bIsShowLeftBtn);
        bundle.putString(DIALOG_MSG_KEY, msg);
        bundle.putString(LEFT_BTN_TEXT_KEY, leftBtnText);
        bundle.putString(RIGHT_BTN_TEXT_KEY, rightBtnText);
        dialog.setArguments(bundle);
        dialog.setOkListener(okListener);
        return dialog;
    }

    public void setOkListener(DialogListener okListener) {
        this.okListener = okListener;
    }

    @Override public void getArgsData() {
        if (getArguments() != null) {
            // A missing message becomes empty text, a missing back-key flag reads as false and a
            // missing visibility flag as true.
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
        // Bundle.getString with a default falls back when the key is absent or holds null, so
        // passing null button texts to newInstance shows the ding_cancel and ding_ok resource
        // strings.
        cancelButton.setText(
                getArguments().getString(LEFT_BTN_TEXT_KEY, getString(R.string.ding_cancel)));
        okButton.setText(getArguments().getString(RIGHT_BTN_TEXT_KEY, getString(R.string.ding_ok)));
    }

    @Override public void initViews(View view) {
        msg = (TextView) view.findViewById(R.id.ding_alertdialog_layout_msg);
        cancelButton = (TextView) view.findViewById(R.id.ding_alertdialog_layout_cancelbutton);
        okButton = (TextView) view.findViewById(R.id.ding_alertdialog_layout_okbutton);
        // Cancel always dismisses first and then notifies the listener, so onCancleClick receives
        // a dialog that is already being dismissed.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finalDismiss();
                if (okListener != null) {
                    okListener.onCancleClick(DingAlertDialog.this);
                }
            }
        });
        // OK does not dismiss when a listener is set; onOKClick gets the dialog and must dismiss
        // it itself, while without a listener the button just closes it.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOKClick(DingAlertDialog.this);
                } else {
                    finalDismiss();
                }
            }
        });

        if (!bIsShowLeftBtn) {
            cancelButton.setVisibility(View.GONE);
            view.findViewById(R.id.ding_alertdialog_placeholder1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ding_alertdialog_placeholder2).setVisibility(View.VISIBLE);
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
    }

    @Override public void onStart() {
        super.onStart();
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Multiplies before dividing so the integer math truncates only once: a 1080 px wide
        // screen gives 5 * 1080 / 6 = 900 px. The height is left as the window already had it.
        lp.width = 5 * metrics.widthPixels / 6; //dialog的宽度设置为屏幕宽度的 5 / 6
        //设置dialog的窗口宽度和高度
        getDialog().getWindow().setAttributes(lp);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists and passes the back-key flag from the arguments, which is
        // false when absent.
        setBackEnable(cancle);
    }

    /**
     * Both callbacks get the dialog so the receiver can dismiss it; only the cancel path has
     * already dismissed it before the call.
     */
    public interface DialogListener {
        void onCancleClick(BaseDialogFragment dialog);

        void onOKClick(BaseDialogFragment dialog);
    }
}
