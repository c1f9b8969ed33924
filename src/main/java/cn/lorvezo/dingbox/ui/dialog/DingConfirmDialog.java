package cn.lorvezo.dingbox.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;

/**
 * Single-button dialog. The message and button label travel in the Bundle, and the click listener
 * is held in a field.
 */
public class DingConfirmDialog extends BaseDialogFragment {

    private String msg;
    private TextView msgView;
    private TextView okView;
    View.OnClickListener listener;

    public DingConfirmDialog() {
    }

    public static DingConfirmDialog newInstance(String msg, String okBtn, View.OnClickListener listener) {
        DingConfirmDialog fragment = new DingConfirmDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putString("okBtn", okBtn);
        fragment.g(args);
        fragment.setOnConfirmListener(listener);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_confirm_dialog;
    }

    @Override
    public void bindListeners() {
        msgView.setText(msg);

        // Falls back to "确定" when no label was passed or the label was null.
        okView.setText(this.i().getString("okBtn", "确定"));
    }

    @Override
    public void loadData() {
        if (this.i() != null) {
            msg = this.i().getString("msg", "");
        }
    }

    @Override
    public void a(@Nullable Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // 1: dialog style without title
        a(1, R.style.Dialog_Transparent_Center);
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
                // The dialog is removed before the listener runs. The listener receives the
                // clicked button view, not the dialog.
                removeSelf();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }


    @Override
    public void a(View view, @Nullable Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // Unlike the alert dialog, this one passes true here unconditionally.
        d(true);
    }

    @Override
    public void e() {
        super.e();
        Window window = this.b().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // Same five-sixths width as the alert dialog: a 720 px wide screen gives 720 * 5 / 6 =
        // 600.
        p.width = this.k().getResources().getDisplayMetrics().widthPixels * 5 / 6;
        window.setAttributes(p);
        // Touching outside is ignored.
        this.b().setCanceledOnTouchOutside(false);
    }
}
