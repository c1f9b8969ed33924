/*
 * Wraps an AlertDialog around an inflated custom layout so the user can pick between up to two
 * buttons, with an optional message. The constructor builds the dialog, binds the four text views,
 * hides them all and sizes the window. Callers then chain setMessage and the button setters, each
 * of which makes its view visible, and finally call show(). show() lays out the buttons from those
 * visibilities before showing the dialog, and each button click dismisses the dialog before
 * forwarding to the caller's listener.
 */
package cn.lorvezo.mydoctor.common.widgets.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.lorvezo.mydoctor.common.R;
import cn.lorvezo.mydoctor.common.utils.ViewUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

/**
 * 弹框，用于根据不同的情况进行弹框选择操作
 * 1. 需要定制的项目
 * - dialogMessage
 * - leftButtonText
 * - rightButtonText
 */
public class ChooseDialog {

    private AlertDialog dialog;
    private Context context;

    /** 弹出窗口标题显示框 */
    private DoctorTextView titleView;
    /** 弹出窗口内容显示框 */
    private DoctorTextView messageView;
    /** 左侧按钮 */
    private DoctorTextView positiveButton;
    /** 右侧按钮 */
    private DoctorTextView negativeButton;

    /**
     * The order matters: views must be bound before they are hidden, and hiding them means only
     * the parts a caller sets later will appear.
     */
    public ChooseDialog(Context context) {
        this.context = context;
        View customView = createContentView(context);
        bindViews(customView);
        hideAllViews();
        configureWindow();
    }

    private ViewGroup createContentView(Context context) {
        dialog = new AlertDialog.Builder(context).create();
        ViewGroup layoutView =
            (ViewGroup) View.inflate(context, R.layout.common_alertdialog_layout, null);
        dialog.setView(layoutView);
        dialog.setCancelable(true);
        return layoutView;
    }

    private void bindViews(View layoutView) {
        titleView = (DoctorTextView) layoutView.findViewById(
            R.id.fragment_alertdialog_layout_title
        );
        messageView = (DoctorTextView) layoutView.findViewById(
            R.id.fragment_alertdialog_layout_message
        );
        positiveButton = (DoctorTextView) layoutView.findViewById(
            R.id.fragment_alertdialog_layout_button1
        );
        negativeButton = (DoctorTextView) layoutView.findViewById(
            R.id.fragment_alertdialog_layout_button2
        );
    }

    private void hideAllViews() {
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
    }

    /**
     * The width is five sixths of the screen width in integer arithmetic, e.g. 1080 * 5 / 6 = 900
     * px. The transparent window background leaves only the inflated layout's own drawing visible.
     */
    private void configureWindow() {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.color.common_transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewUtils.getScreenWidth(dialog.getContext()) * 5 / 6;
        window.setAttributes(params);
    }

    public ChooseDialog setMessage(String dialogMessage) {
        messageView.setText(dialogMessage);
        messageView.setVisibility(View.VISIBLE);

        return this;
    }

    public ChooseDialog setPositiveButton(
        String buttonText, final View.OnClickListener listener
    ) {
        positiveButton.setText(buttonText);
        positiveButton.setVisibility(View.VISIBLE);
        // The wrapper dismisses before invoking the caller's listener. A null listener is allowed,
        // and the click then only closes the dialog.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onClick(v);
            }
        });
        return this;
    }

    /**
     * Buttons are laid out from the visibilities the setters left, and the window sizing is
     * applied again once the dialog is showing.
     */
    public void show() {
        layoutButtons();
        dialog.show();
        configureWindow();
    }

    public ChooseDialog setNegativeButton(
        String buttonText, final View.OnClickListener listener
    ) {
        negativeButton.setText(buttonText);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onClick(v);
            }
        });
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * When both buttons are visible, the negative button gets zero width, weight 1 and a 10 dp
     * left margin, so it takes its weighted share of the row. Otherwise the positive button is
     * hidden and the negative one is shown alone at the display width divided by 2.7 and
     * truncated, e.g. 1080 / 2.7 = 400 px. Both cases use a height of 42 dp.
     */
    public void layoutButtons() {
        if (negativeButton.getVisibility() == View.VISIBLE
            && positiveButton.getVisibility() == View.VISIBLE) {
            // 显示两个使用默认值
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            // 更新右侧按钮的宽度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewUtils.dp2px(context, 42)
            );
            params.weight = 1;
            params.setMargins(ViewUtils.dp2px(context, 10), 0, 0, 0);
            negativeButton.setLayoutParams(params);
        }
        else {
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dp2px(context, 42)
            );
            params.weight = 0;
            params.setMargins(0, 0, 0, 0);
            params.width = (int) (ViewUtils.getDisplayWidth(context) / 2.7);
            negativeButton.setLayoutParams(params);
        }
    }
}
