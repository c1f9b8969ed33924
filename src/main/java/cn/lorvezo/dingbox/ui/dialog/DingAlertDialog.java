/*
 * Shows a titleless, centered message dialog with a message and two text buttons. Its texts,
 * cancelability and left-button visibility travel in the fragment arguments Bundle, so they can be
 * restored with the fragment. The newInstance factories fill that Bundle and attach a
 * DialogListener; loadData copies the arguments into fields, initViews finds the views and wires
 * the buttons, and bindListeners fills in the texts. The fields must be loaded before initViews
 * and bindListeners read them.
 */
package cn.lorvezo.dingbox.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;

public class DingAlertDialog extends BaseDialogFragment {

    private String msg;
    private boolean cancelable;
    /**
     * Starts as true so both buttons show when nothing says otherwise; loadData also falls back to
     * true.
     */
    private boolean showLeftBtn = true;
    private TextView msgView;
    private TextView okView;
    private TextView cancelView;
    /**
     * Package-private and not stored in the arguments, so a fragment recreated from its Bundle has
     * no listener, and the null checks in the click handlers then skip the callbacks.
     */
    DingAlertDialog.DialogListener listener;

    public DingAlertDialog() {
    }

    /**
     * Left-button visibility is not put in the Bundle here, so loadData reads its default of true
     * and both buttons show.
     */
    public static DingAlertDialog newInstance(boolean cancelable, String msg, String leftBtnText, String rightBtnText, DingAlertDialog.DialogListener listener) {
        DingAlertDialog fragment = new DingAlertDialog();
        Bundle args = new Bundle();
        args.putBoolean("dialog_cancle_key", cancelable);
        args.putString("dialog_msg_key", msg);
        args.putString("leftBtnText", leftBtnText);
        args.putString("rightBtnText", rightBtnText);
        fragment.setArguments(args);
        fragment.setDialogListener(listener);
        return fragment;
    }

    public static DingAlertDialog newInstance(boolean cancelable, String msg, DingAlertDialog.DialogListener listener) {
        // Supplies fixed left and right button texts, so bindListeners does not fall back to its
        // string resources on this path.
        return newInstance(cancelable, msg, "取消", "确定", listener);
    }

    public static DingAlertDialog newInstance(boolean cancelable, boolean showLeftBtn, String msg, String leftBtnText, String rightBtnText, DialogListener listener) {
        DingAlertDialog fragment = new DingAlertDialog();
        Bundle args = new Bundle();
        args.putBoolean("dialog_cancle_key", cancelable);
        args.putBoolean("left_btn_is_show", showLeftBtn);
        args.putString("dialog_msg_key", msg);
        args.putString("leftBtnText", leftBtnText);
        args.putString("rightBtnText", rightBtnText);
        fragment.setArguments(args);
        fragment.setDialogListener(listener);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_alertdialog_layout;
    }

    @Override
    public void bindListeners() {
        // Needs loadData to have set msg and initViews to have found the views; otherwise msg is
        // null or the view references throw a NullPointerException.
        msgView.setText(msg);
        // A null text passed to a factory also falls back to the string resource, because
        // Bundle.getString returns the default both for a missing key and for a null mapping.
        cancelView.setText(this.getArguments().getString("leftBtnText", getString(R.string.ding_cancel)));
        okView.setText(this.getArguments().getString("rightBtnText", getString(R.string.ding_ok)));
    }

    @Override
    public void loadData() {
        if (this.getArguments() != null) {
            msg = this.getArguments().getString("dialog_msg_key", "");
            // The factories write this exact key string, so changing it on only one side would
            // make every dialog non-cancelable through the false default.
            cancelable = this.getArguments().getBoolean("dialog_cancle_key", false);
            showLeftBtn = this.getArguments().getBoolean("left_btn_is_show", true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1: dialog style without title
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
    }

    @Override
    public void initViews(View rootView) {
        msgView = (TextView) rootView.findViewById(R.id.ding_alertdialog_layout_msg);
        cancelView = (TextView) rootView.findViewById(R.id.ding_alertdialog_layout_cancelbutton);
        okView = (TextView) rootView.findViewById(R.id.ding_alertdialog_layout_okbutton);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button removes the dialog before notifying the listener; the right
                // button below does not remove it and leaves dismissal to the listener.
                removeSelf();
                if (listener != null) {
                    listener.onConfirm(DingAlertDialog.this);
                }
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(DingAlertDialog.this);
                }
            }
        });

        // When the left button is hidden, the two placeholder views are shown in its place;
        // showLeftBtn must already be loaded by this point for this to apply.
        if (!showLeftBtn) {
            cancelView.setVisibility(View.GONE);
            rootView.findViewById(R.id.ding_alertdialog_placeholder1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ding_alertdialog_placeholder2).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // cancelable comes from the arguments, so loadData must have run by now; otherwise the
        // field's default of false is applied.
        setCancelable(cancelable);
    }

    public void setDialogListener(DingAlertDialog.DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // Multiplies before dividing to limit integer truncation: a 1080-pixel-wide screen gives
        // 1080 * 5 / 6 = 900 pixels.
        p.width = this.getActivity().getResources().getDisplayMetrics().widthPixels * 5 / 6;
        window.setAttributes(p);
        // Outside taps never close it, even when cancelable is true; in that case only the back
        // key can cancel it.
        this.getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * 对话框的事件监听接口
     */
    public interface DialogListener {
        /**
         * Both callbacks receive the dialog itself, so the listener can dismiss or inspect it.
         */
        void onConfirm(BaseDialogFragment dialog);

        void onCancel(BaseDialogFragment dialog);
    }
}
