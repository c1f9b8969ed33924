/*
 * Shows a short tip text in a dialog that neither the back key nor an outside tap can close,
 * either centred or raised off the bottom of the screen. newInstance puts the gravity and text
 * into the fragment arguments, and getArgsData copies them into fields. onCreate uses the gravity
 * to pick a style and onCreateDialog uses it to place the window. initData fills the text view
 * that initViews found, and onStart turns the background dim off.
 */
package com.evrodor.dingcare.widgets;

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

import com.evrodor.dingcare.R;

public class DingCareProgressTipsDialog extends BaseDialogFragment {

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

    public DingCareProgressTipsDialog() {
    }

    /**
     * The argument keys must match the ones getArgsData reads, or the text and gravity come back
     * null and 0.
     */
    public static DingCareProgressTipsDialog newInstance(@DIALOGGRAVITY int gravity, String tips) {
        Bundle args = new Bundle();
        args.putInt("dialog_gravity_key", gravity);
        args.putString("dialog_tips_key", tips);
        DingCareProgressTipsDialog fragment = new DingCareProgressTipsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This overload always centres the dialog.
     */
    public static DingCareProgressTipsDialog newInstance(String tips) {
        return newInstance(GRAVITY_CENTER, tips);
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_progressdialog_layout;
    }

    @Override
    public void initData() {
        // tipsView is assigned in initViews; calling this before it throws NullPointerException.
        tipsView.setText(tips);
    }

    @Override
    public void getArgsData() {
        if (this.getArguments() != null) {
            tips = this.getArguments().getString("dialog_tips_key");
            gravity = this.getArguments().getInt("dialog_gravity_key");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than GRAVITY_BUTTON, including the default 0 when no arguments were
        // read, gets the centre style.
        if (gravity == GRAVITY_BUTTON) {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);
        } else {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
        }
    }

    @Override
    public void initViews(View rootView) {
        tipsView = (TextView) rootView.findViewById(R.id.ding_progressdialog_tips);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (gravity == GRAVITY_BUTTON) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            p.gravity = Gravity.BOTTOM;
            // For example, on a screen 1920 px tall this lifts the dialog 320 px above the bottom
            // edge.
            p.y = getActivity().getResources().getDisplayMetrics().heightPixels / 6;
            window.setAttributes(p);
        }
        // swallow the back key so the dialog cannot be closed by it
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // This returns true for both the press and the release of back, so neither reaches
                // the dialog; other keys return false and are handled as usual.
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // This runs on every start, after the dialog's window exists, so what lies behind the
        // dialog stays undimmed.
        p.dimAmount = 0.0f;
        window.setAttributes(p);
    }
}
