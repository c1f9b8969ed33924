/*
 * Builds toasts whose view is a custom layout with a text and an optional image. The factories
 * create them from the application context, so no activity is needed. makeToast and
 * makeToastWithImage choose bottom or centered placement from the gravity value and set the text
 * and duration, and the show helpers wrap them for one-line calls.
 */
package cn.lorvezo.dingbox.ui.dialog;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import cn.lorvezo.dingbox.DingApplication;
import cn.lorvezo.dingbox.R;

public class DingToast extends Toast {

    private TextView msgView;
    private ImageView imageView;

    public DingToast(Context context) {
        super(context);
        initView(context);
    }

    @UiThread
    public static DingToast makeToast(@ToastGravity int gravity, String tips, int duration) {
        Context context = DingApplication.getContext();
        DingToast toast = new DingToast(context);
        // Gravity 2 anchors the toast at the bottom, raised 200 pixels; any other value centers it
        // with no offset.
        if (gravity == 2) {
            toast.setGravity(Gravity.BOTTOM, 0, 200);
        } else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setTips(tips);
        toast.setDuration(duration);
        return toast;
    }

    @UiThread
    public static DingToast makeToastWithImage(@ToastGravity int gravity, String tips, int duration) {
        Context context = DingApplication.getContext();
        DingToast toast = new DingToast(context);
        // Reveals the image that initView hides, so only toasts from this factory show it.
        toast.imageView.setVisibility(View.VISIBLE);
        if (gravity == 2) {
            toast.setGravity(Gravity.BOTTOM, 0, 200);
        } else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setTips(tips);
        toast.setDuration(duration);
        return toast;
    }

    @UiThread
    public static void showToastRes(@StringRes int id) {
        // Looks the text up in the application's resources, so an unknown id throws
        // Resources.NotFoundException before any toast is built.
        makeToast(1, DingApplication.getContext().getResources().getString(id), 200).show();
    }

    private void initView(Context context) {
        LayoutInflater inflate = LayoutInflater.from(context);
        // Inflated without a parent, so the layout file's root layout parameters are not applied.
        View view = inflate.inflate(R.layout.ding_toast_layout, null);

        msgView = (TextView) view.findViewById(R.id.ding_toast_tips);
        imageView = (ImageView) view.findViewById(R.id.toast_img);
        // Hidden by default; makeToastWithImage makes it visible again.
        imageView.setVisibility(View.GONE);
        setView(view);
    }

    /**
     * 2 places the toast at the bottom, any other value centers it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToastGravity {
    }

    @UiThread
    public static void showToast(String tips) {
        makeToast(1, tips, 200).show();
    }

    @UiThread
    public static void showBottomToast(String tips) {
        makeToast(2, tips, 200).show();
    }

    @UiThread
    public static void showCenterToast(String tips) {
        makeToast(1, tips, 200).show();
    }

    public void setTips(String tips) {
        msgView.setText(tips);
    }
}
