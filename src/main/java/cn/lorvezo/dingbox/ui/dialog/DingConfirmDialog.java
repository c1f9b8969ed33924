/*
 * Shows a titleless, centered message dialog with a single button that closes it and then runs a
 * plain View.OnClickListener. newInstance stores the message and button text in the arguments
 * Bundle and attaches the listener. getArgsData loads the message, initViews finds the views and
 * wires the button, and initData fills in the texts, so initData needs both earlier steps done.
 */
package cn.lorvezo.dingbox.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseDialogFragment;

public class DingConfirmDialog extends BaseDialogFragment {

    private String msg;
    private TextView msgView;
    private TextView okView;
    /**
     * Held only in memory, so a dialog recreated from its Bundle has no listener and its button
     * just closes it.
     */
    View.OnClickListener listener;

    public DingConfirmDialog() {
    }

    public static DingConfirmDialog newInstance(String msg, String okBtn, View.OnClickListener listener) {
        DingConfirmDialog fragment = new DingConfirmDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putString("okBtn", okBtn);
        fragment.setArguments(args);
        fragment.setOnConfirmListener(listener);
        return fragment;
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_confirm_dialog;
    }

    @Override
    public void initData() {
        msgView.setText(msg);

        // A missing or null button text falls back to the fixed label.
        okView.setText(this.getArguments().getString("okBtn", "确定"));
    }

    @Override
    public void getArgsData() {
        if (this.getArguments() != null) {
            msg = this.getArguments().getString("msg", "");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1: dialog style without title
        setStyle(1, R.style.Dialog_Transparent_Center);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void initViews(View rootView) {
        msgView = (TextView) rootView.findViewById(R.id.ding_alertdialog_layout_msg);
        okView = (TextView) rootView.findViewById(R.id.ding_alertdialog_layout_okbutton);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the listener runs after the dialog has started closing; the
                // listener receives the clicked button view.
                finalDismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackEnable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // Uses the same 5/6 screen width as the alert dialog; for example, 720 * 5 / 6 = 600
        // pixels on a 720-pixel screen.
        p.width = this.getActivity().getResources().getDisplayMetrics().widthPixels * 5 / 6;
        window.setAttributes(p);
        // Outside taps are ignored, while the back key is governed by the setBackEnable call
        // above.
        this.getDialog().setCanceledOnTouchOutside(false);
    }
}
