/*
 * Shows short text toasts through one shared instance, created on first use from the application
 * context and reused by every show overload. Each show call rewrites text, duration and placement
 * on that shared instance before showing it, and skips empty or null messages. newSuccessToast
 * instead builds a separate toast with the icon visible. The methods are marked for the UI thread,
 * which the unsynchronized shared field relies on.
 */
package com.evrodor.dingbox.base.uibase.dialog;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 项目名称：Ding_x_Framework
 * 类描述：统一Toast
 */
public class DingToast extends Toast {
    /**
     * The shared instance that show reuses; newInstance creates it once and never replaces it.
     */
    private static DingToast toast;

    public static final int TOAST_GRAVITY_CENTER = 1; //居中显示
    public static final int TOAST_GRAVITY_BOTTOM = 2; //底部显示

    private ImageView toastImageView;
    private TextView toastTextView;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TOAST_GRAVITY_CENTER, TOAST_GRAVITY_BOTTOM})
    public @interface ToastGravity {}

    private DingToast(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ding_toast_layout, null);
        toastTextView = ((TextView) view.findViewById(R.id.ding_toast_tips));
        toastImageView = ((ImageView) view.findViewById(R.id.toast_img));
        toastImageView.setVisibility(View.GONE);
        setView(view);
    }

    @UiThread
    public static void show(@StringRes int stringResId) {
        // Looks the text up through the application's resources, so callers need no context; 200
        // is passed through as the duration.
        show(TOAST_GRAVITY_CENTER, DingApplication.getInstance().getResources().getString(stringResId), 200);
    }

    @UiThread
    public static void show(String msg) {
        show(TOAST_GRAVITY_CENTER, msg, 200);
    }

    @UiThread
    public static void showBottom(String msg){
        show(TOAST_GRAVITY_BOTTOM, msg, 200);
    }

    @UiThread
    private static DingToast newInstance() {
        // Creates the shared toast on first use and returns it afterwards; there is no locking, so
        // callers stay on the UI thread.
        return (null != toast) ? toast : (toast = new DingToast(DingApplication.getInstance()));
    }

    @UiThread
    public static DingToast newSuccessToast(@ToastGravity int gravity, String errMsg, int duration) {
        // Builds a fresh toast on each call instead of using the shared one, with the icon shown;
        // the caller must call show() on it.
        DingToast toast = new DingToast(DingApplication.getInstance());
        toast.toastImageView.setVisibility(View.VISIBLE);
        if (gravity == TOAST_GRAVITY_BOTTOM) {
            toast.setGravity(Gravity.BOTTOM, 0, 200);
        } else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.toastTextView.setText(errMsg);
        toast.setDuration(duration);
        return toast;
    }

    public static void show(@ToastGravity int gravity, String errMsg, int duration) {
        // Empty or null text shows nothing at all.
        if (!TextUtils.isEmpty(errMsg)) {
            DingToast toast = newInstance();
            // The icon is hidden again on every call because the shared view is reused.
            toast.toastImageView.setVisibility(View.GONE);
            toast.toastTextView.setText(errMsg);
            toast.setDuration(duration);
            // Bottom placement lifts the toast 200 px above the bottom edge; any other gravity
            // value centers it.
            if (gravity == TOAST_GRAVITY_BOTTOM) {
                toast.setGravity(Gravity.BOTTOM, 0, 200);
            } else {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
        }
    }
}
