/*
 * Shows a non-cancelable, undimmed status dialog that starts with a spinner and progress text. It
 * can switch to an image with done text and then closes itself a second later. newInstance puts
 * the gravity and both texts into the arguments, loadData copies them into fields, onCreate and
 * onCreateDialog choose centered or bottom placement from gravity, and initViews and bindListeners
 * show the progress state. Callers drive the state with showProgress and showDone, and neither the
 * back key nor an outside tap can close it.
 */
package cn.lorvezo.dingbox.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;

public class DingProgressStatusDialog extends BaseDialogFragment {

    /**
     * Limits gravity values to the two constants below at compile time only; with source retention
     * nothing checks them at run time, and any value other than GRAVITY_BUTTON is laid out as
     * centered.
     */
    @IntDef({GRAVITY_CENTER, GRAVITY_BUTTON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DIALOGGRAVITY {
    }

    public static final int GRAVITY_CENTER = 1;
    public static final int GRAVITY_BUTTON = 2;
    private String progressTips;
    private String doneTips;
    private TextView tipsView;
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Bound to the looper of the thread that constructs the fragment, which is where the delayed
     * removeSelf runs; constructing on a thread without a looper throws.
     */
    private Handler handler = new Handler();
    @DIALOGGRAVITY
    private int gravity;

    @SuppressLint("ValidFragment")
    public DingProgressStatusDialog() {
    }

    /**
     * Both texts may be null; loadData reads them without defaults, and the TextView then shows
     * empty text.
     */
    public static DingProgressStatusDialog newInstance(@DIALOGGRAVITY int gravity, String progressTips, String doneTips) {
        Bundle args = new Bundle();
        args.putInt("dialog_gravity_key", gravity);
        args.putString("dialog_progresstips_key", progressTips);
        args.putString("dialog_donetips_key", doneTips);
        DingProgressStatusDialog fragment = new DingProgressStatusDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public static DingProgressStatusDialog newInstance(String progressTips, String doneTips) {
        return newInstance(GRAVITY_CENTER, progressTips, doneTips);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_progressstatusdialog_layout;
    }

    @Override
    public void bindListeners() {
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        tipsView.setText(progressTips);
    }

    @Override
    public void loadData() {
        if (this.getArguments() != null) {
            progressTips = this.getArguments().getString("dialog_progresstips_key");
            doneTips = this.getArguments().getString("dialog_donetips_key");
            // An absent key yields 0, which matches neither constant and so behaves as
            // GRAVITY_CENTER.
            gravity = this.getArguments().getInt("dialog_gravity_key");
        }
    }

    public void showProgress() {
        // The views are updated only when isVisible() is true, while the delayed close in showDone
        // is posted either way.
        if (isVisible()) {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tipsView.setText(progressTips);
        }
    }

    public void showDone() {
        if (isVisible()) {
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipsView.setText(doneTips);
        }
        // close the dialog one second after showing the done state
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSelf();
            }
        }, 1000);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads gravity from the field, so loadData must have run before onCreate for the bottom
        // style to take effect; otherwise the default 0 selects the centered style.
        if (gravity == GRAVITY_BUTTON) {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);

        } else {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
        }
    }

    @Override
    public void initViews(View rootView) {
        tipsView = (TextView) rootView.findViewById(R.id.ding_progressstatusdialog_text);
        imageView = (ImageView) rootView.findViewById(R.id.ding_progressstatusdialog_img);
        progressBar = (ProgressBar) rootView.findViewById(R.id.ding_progressstatusdialog_progress);
        // Puts the freshly found views into the progress state. If the fragment is not visible
        // yet, showProgress leaves them untouched and bindListeners sets the same state instead.
        showProgress();
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (gravity == GRAVITY_BUTTON) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            p.gravity = Gravity.BOTTOM;
            // Raises the bottom-anchored window by a sixth of the screen height; for example, 1920
            // / 6 = 320 pixels.
            p.y = getActivity().getResources().getDisplayMetrics().heightPixels / 6;
            window.setAttributes(p);
        }
        // swallow the back key so the dialog cannot be closed by it
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns true for both the down and the up event of the back key, and false for
                // every other key so those keys are handled normally.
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
        // A dim amount of zero leaves the content behind the dialog undimmed.
        p.dimAmount = 0.0f;
        window.setAttributes(p);
    }
}
