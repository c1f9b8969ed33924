package cn.lorvezo.dingbox.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;

/**
 * Tip dialog with a single text line, placed centered or near the bottom. It has no done state and
 * nothing in this class removes it.
 */
public class DingProgressTipsDialog extends BaseDialogFragment {

    @IntDef({GRAVITY_CENTER, GRAVITY_BUTTON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DIALOGGRAVITY {
    }

    public static final int GRAVITY_CENTER = 1;
    public static final int GRAVITY_BUTTON = 2;
    private String tips;
    private TextView tipsView;
    @DIALOGGRAVITY
    private int gravity;

    public DingProgressTipsDialog() {
    }

    public static DingProgressTipsDialog newInstance(@DIALOGGRAVITY int gravity, String tips) {
        Bundle args = new Bundle();
        args.putInt("dialog_gravity_key", gravity);
        args.putString("dialog_tips_key", tips);
        DingProgressTipsDialog fragment = new DingProgressTipsDialog();
        fragment.g(args);
        return fragment;
    }

    public static DingProgressTipsDialog newInstance(String tips) {
        return newInstance(GRAVITY_CENTER, tips);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_progressdialog_layout;
    }

    @Override
    public void bindListeners() {
        tipsView.setText(tips);
    }

    @Override
    public void loadData() {
        if (this.i() != null) {
            // A missing tip text reads as null, and a missing gravity reads as 0, which gives the
            // centered layout.
            tips = this.i().getString("dialog_tips_key");
            gravity = this.i().getInt("dialog_gravity_key");
        }
    }

    @Override
    public void a(@Nullable Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Only GRAVITY_BUTTON selects the bottom style. Every other value, including 0, is
        // centered.
        if (gravity == GRAVITY_BUTTON) {
            a(1, R.style.Dialog_Transparent_Bottom);
        } else {
            a(1, R.style.Dialog_Transparent_Center);
        }
    }

    @Override
    public void initViews(View rootView) {
        tipsView = (TextView) rootView.findViewById(R.id.ding_progressdialog_tips);
    }

    @NonNull
    @Override
    public Dialog c(Bundle savedInstanceState) {
        Dialog dialog = super.c(savedInstanceState);
        if (gravity == GRAVITY_BUTTON) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            p.gravity = Gravity.BOTTOM;
            // Integer division: a 1280 px tall screen gives an offset of 213 px from the bottom
            // edge.
            p.y = k().getResources().getDisplayMetrics().heightPixels / 6;
            window.setAttributes(p);
        }
        // swallow the back key so the dialog cannot be closed by it
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes both the down and up events of the back key. Other keys are not
                // handled.
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void e() {
        super.e();
        Window window = this.b().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // No dimming behind the dialog.
        p.dimAmount = 0.0f;
        window.setAttributes(p);
    }
}
