/*
 * Drives a non-cancelable download dialog through three states: downloading, succeeded and failed.
 * setListeners stores the exit, retry and install listeners and switches to the downloading state.
 * Each state method then rewires the two buttons from those stored listeners, sets their texts and
 * the title, and chooses one or two buttons through setSingleButton. setProgress forwards to the
 * progress bar, so the caller pushes updates while downloading and calls the success or failure
 * method when done.
 */
package cn.lorvezo.mydoctor.updater;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.lorvezo.mydoctor.common.utils.ViewUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;
import cn.lorvezo.mydoctor.updater.progress.NumberProgressBar;

public class DownLoadDialog {

    private AlertDialog dialog;
    private Context context;

    private DoctorTextView leftButton;
    private DoctorTextView rightButton;
    private DoctorTextView titleView;
    private NumberProgressBar progressBar;

    /**
     * These are read when a state method runs, so setListeners must come before setSuccessState or
     * setFailedState; otherwise those buttons get null listeners.
     */
    private View.OnClickListener exitListener;
    private View.OnClickListener retryListener;
    private View.OnClickListener installListener;

    public DownLoadDialog(Context context) {
        this.context = context;
        View customView = createContentView(context);
        bindViews(customView);
        configureWindow();
    }

    private ViewGroup createContentView(Context context) {
        dialog = new AlertDialog.Builder(context).create();
        ViewGroup layoutView =
                (ViewGroup) View.inflate(context, R.layout.download_dialog_choose, null);
        dialog.setView(layoutView);
        // Back presses and outside touches do not close this dialog.
        dialog.setCancelable(false);
        return layoutView;
    }

    private void bindViews(View layoutView) {
        leftButton = (DoctorTextView) layoutView.findViewById(
                R.id.download_left_btn
        );
        rightButton = (DoctorTextView) layoutView.findViewById(
                R.id.download_right_btn
        );
        titleView = (DoctorTextView) layoutView.findViewById(
                R.id.download_title
        );
        progressBar =
                (NumberProgressBar) layoutView.findViewById(R.id.download_progress_bar);
    }

    /**
     * Reuses the view's existing params, which must be LinearLayout.LayoutParams or the cast
     * fails.
     */
    private void setViewWidth(View view, int width) {
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    private void configureWindow() {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.color.common_transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewUtils.getScreenWidth(dialog.getContext()) * 5 / 6;
        window.setAttributes(params);
    }

    public DownLoadDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    // 设置下载状态
    public void setDownloadingState() {
        // Clears any listener left on the hidden left button from an earlier success or failure
        // state.
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(exitListener);
        rightButton.setText("退出");
        setSingleButton(true);
        setTitle("正在下载");
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * The second argument is kept as the retry listener.
     */
    public void setListeners(View.OnClickListener exitListener, View.OnClickListener durationListener, View.OnClickListener
            confirmListener) {
        this.exitListener = exitListener;
        this.retryListener = durationListener;
        this.installListener = confirmListener;
        setDownloadingState();
    }

    /**
     * The parent's child at index 1 is hidden or shown together with the left button. With one
     * button, the right button gets half the screen width, e.g. 1080 / 2 = 540 px; with two, each
     * gets a third, e.g. 360 px.
     */
    public void setSingleButton(boolean singleButton) {
        // 单个按钮
        if (singleButton) {
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            ViewGroup buttonLayout = (ViewGroup) rightButton.getParent();
            buttonLayout.getChildAt(1).setVisibility(View.GONE);

            setViewWidth(rightButton, ViewUtils.getScreenWidth(context) / 2);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            ViewGroup buttonLayout = (ViewGroup) rightButton.getParent();
            buttonLayout.getChildAt(1).setVisibility(View.VISIBLE);

            setViewWidth(leftButton, ViewUtils.getScreenWidth(context) / 3);
            setViewWidth(rightButton, ViewUtils.getScreenWidth(context) / 3);
        }
    }

    // 设置下载成功状态
    public void setSuccessState() {
        // Fills the bar to 100 regardless of the last reported progress.
        setProgress(100);
        leftButton.setOnClickListener(exitListener);
        rightButton.setOnClickListener(installListener);
        leftButton.setText("退出");
        rightButton.setText("立即安装");
        setSingleButton(false);
        setTitle("下载成功");
    }

    // 设置下载失败状态
    public void setFailedState() {
        leftButton.setOnClickListener(exitListener);
        // The right button retries through the stored retry listener, and the left button exits.
        rightButton.setOnClickListener(retryListener);
        rightButton.setText("重试");
        setSingleButton(false);
        setTitle("下载失败");
    }

    public void show() {
        dialog.show();
        // The window sizing is applied again once the dialog is shown, at five sixths of the
        // screen width.
        configureWindow();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
