/*
 * Shows a status dialog the user cannot cancel. It starts with a progress bar and a first tip,
 * then switches to a result image and a second tip before closing itself. The factories put both
 * texts and a gravity code into the arguments, and getArgsData copies them into fields. onCreate
 * and onCreateDialog pick center or bottom placement from that gravity, and initViews then
 * initData set up the progress state. Callers then drive it with changeProgress and changeDone;
 * changeDone schedules dismissal one second later on a Handler the instance owns.
 */
package com.evrodor.dingbox.base.uibase.dialog;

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

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseDialogFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 项目名称：EvroDor
 * 类描述：带进度条显示的状态指示对话框，目前仅定义了两种结果状态文字描述，更多待扩充
 */
public class DingProgressStatusDialog  extends BaseDialogFragment {


    public static final String DIALOG_PROGRESSTIPS_KEY = "dialog_progresstips_key";
    public static final String DIALOG_DONETIPS_KEY = "dialog_donetips_key";
    public static final String DIALOG_GRAVITY_KEY = "dialog_gravity_key";
    public static final int DIALOG_GRAVITY_CENTER = 1;
    public static final int DIALOG_GRAVITY_BOTTOM = 2;

    /**
     * tipsMsg1 is shown while loading, tipsMsg2 after changeDone.
     */
    private String tipsMsg1, tipsMsg2;
    private TextView tipsTextView;
    private ImageView statusImage;
    private ProgressBar progressBar;
    /**
     * Zero until getArgsData runs or when the key is missing; any value other than
     * DIALOG_GRAVITY_BOTTOM is treated as centered.
     */
    private int gravity;

    /**
     * Created along with the instance, so it posts to the looper of the thread that constructed
     * the dialog.
     */
    private Handler _handler = new Handler();

    /**
     * This constructor is public so the framework can re-create the fragment; callers should use
     * newInstance, which always sets the arguments.
     */
    @SuppressLint("ValidFragment") public DingProgressStatusDialog(){}

    public static DingProgressStatusDialog newInstance(String tipMsg1, String tipMsg2) {
        // Defaults to centered placement.
        return newInstance(DIALOG_GRAVITY_CENTER, tipMsg1, tipMsg2);
    }

    public static DingProgressStatusDialog newInstance(@DIALOGGRAVITY int gravity, String tipMsg1,
            String tipMsg2) {
        Bundle args = new Bundle();
        args.putInt(DIALOG_GRAVITY_KEY, gravity);
        args.putString(DIALOG_PROGRESSTIPS_KEY, tipMsg1);
        args.putString(DIALOG_DONETIPS_KEY, tipMsg2);
        DingProgressStatusDialog fragment = new DingProgressStatusDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 状态切换显示 完成||失败
     */
    public void changeDone() {
        // The views are only touched while the fragment is visible, but the dismissal below is
        // scheduled in every case, so a call while hidden still closes the dialog one second
        // later.
        if(isVisible()) {
            statusImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipsTextView.setText(tipsMsg2);
        }

        // 延迟1秒消失
        _handler.postDelayed(new Runnable() {
            @Override public void run() {
                finalDismiss();
            }
        }, 1000);
    }

    /**
     * 进度加载状态状态切换显示
     */
    public void changeProgress() {
        // Guarded like changeDone; while hidden nothing changes and nothing is scheduled.
        if(isVisible()) {
            statusImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tipsTextView.setText(tipsMsg1);
        }
    }

    /**
     * Source-only annotation that lets lint limit the gravity parameter of newInstance to the two
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DIALOG_GRAVITY_CENTER,DIALOG_GRAVITY_BOTTOM})
    public @interface DIALOGGRAVITY{}

    @Override public void getArgsData() {
        if (getArguments() != null) {
            tipsMsg1 = getArguments().getString(DIALOG_PROGRESSTIPS_KEY);
            tipsMsg2 = getArguments().getString(DIALOG_DONETIPS_KEY);
            gravity = getArguments().getInt(DIALOG_GRAVITY_KEY);
        }
    }

    @Override public int getLayoutID() {
        return R.layout.ding_progressstatusdialog_layout;
    }

    @Override public void initData() {
        progressBar.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.GONE);
        tipsTextView.setText(tipsMsg1);
    }

    @Override public void initViews(View view) {
        tipsTextView = (TextView) view.findViewById(R.id.ding_progressstatusdialog_text);
        statusImage = (ImageView) view.findViewById(R.id.ding_progressstatusdialog_img);
        progressBar = (ProgressBar) view.findViewById(R.id.ding_progressstatusdialog_progress);
        // At this point the isVisible guard may keep changeProgress from changing anything;
        // initData sets the same progress state unconditionally. The back key is then disabled
        // through the base class.
        changeProgress();
        setBackEnable(false);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on gravity having been read by getArgsData already; if it has not, gravity is 0
        // and the centered style is used.
        if(gravity == DIALOG_GRAVITY_BOTTOM) {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);
        }else{
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
        }
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(gravity == DIALOG_GRAVITY_BOTTOM) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            // Offset measured up from the bottom edge: on a 1920 px tall screen, 1920 / 6 = 320
            // px.
            lp.y = getActivity().getResources().getDisplayMetrics().heightPixels / 6; //与底部距离
            window.setAttributes(lp);
        }
        // Back events are consumed so the status cannot be cancelled; other keys fall through to
        // default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 拦截返回键，其他按键不处理
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.0f;
        window.setAttributes(lp);
    }

}
