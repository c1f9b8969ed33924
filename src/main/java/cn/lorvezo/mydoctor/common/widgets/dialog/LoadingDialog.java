/*
 * Shows a modal progress dialog built from a themed AlertDialog and an inflated layout, sized to a
 * fraction of the display width. show() and dismiss() pass straight through to the dialog.
 */
package cn.lorvezo.mydoctor.common.widgets.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.lorvezo.mydoctor.common.R;
import cn.lorvezo.mydoctor.common.utils.ViewUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

public class LoadingDialog {

    private AlertDialog dialog;
    private DoctorTextView messageView;

    public LoadingDialog(Context context) {
        this.dialog = new AlertDialog.Builder(context, R.style.loadingDialog).create();
        ViewGroup contentView =
            (ViewGroup) View.inflate(context, R.layout.common_progressdialog_layout, null);
        dialog.setView(contentView);
        dialog.setCancelable(true);
        // The back key can cancel the dialog, but touches outside it cannot.
        dialog.setCanceledOnTouchOutside(false);

        // 调整dialog宽度
        WindowManager.LayoutParams params = this.dialog.getWindow().getAttributes();
        // The width is the display width divided by 2.5 and truncated, e.g. 1080 / 2.5 = 432 px.
        params.width = (int) (ViewUtils.getDisplayWidth(context) / 2.5);
        dialog.getWindow().setAttributes(params);

        // 处理消息内容
        messageView = (DoctorTextView) contentView.findViewById(R.id.loading_msg);
    }

    public void show() {
        dialog.show();
        // The same width is set again after show so it holds on the displayed window.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (ViewUtils.getDisplayWidth(dialog.getContext()) / 2.5);
        dialog.getWindow().setAttributes(params);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
