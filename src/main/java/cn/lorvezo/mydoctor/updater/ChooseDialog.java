/*
 * A choice dialog for the updater, built on the framework AlertDialog and the
 * update_app_alertdialog_layout layout. The constructor creates the dialog, binds the title,
 * message and two buttons, hides them and sizes the window. Callers chain setTitle, setMessage,
 * setMessageGravity and the button setters, which make their views visible, and then call show().
 * show() rearranges the buttons only while layoutTag holds its default value, then shows the
 * dialog and reapplies the window size, and button clicks dismiss the dialog before calling the
 * caller's listener.
 */
package cn.lorvezo.mydoctor.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.lorvezo.mydoctor.common.utils.ViewUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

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
     * 默认为"default_name"，
     * 非默认值的布局不处理两个按钮的样式动态改变
     */
    private String layoutTag = "default_name";

    /**
     * Views are bound before being hidden, so only the parts a caller sets become visible.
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
                (ViewGroup) View.inflate(context, R.layout.update_app_alertdialog_layout, null);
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

    private void configureWindow() {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.color.common_transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is five sixths of the screen width, multiplied before dividing, e.g. 1080 * 5
        // / 6 = 900 px. The transparent background leaves only the layout's own drawing visible.
        params.width = ViewUtils.getScreenWidth(dialog.getContext()) * 5 / 6;
        window.setAttributes(params);
    }

    /**
     * 用于设置content的位置
     */
    public ChooseDialog setMessageGravity(int gravity) {
        // Changes how the message text is aligned inside its view, not where the view sits, and
        // does not make the message visible.
        messageView.setGravity(gravity);
        return this;
    }

    // 提示信息
    public ChooseDialog setMessage(String dialogMessage) {
        messageView.setText(dialogMessage);
        messageView.setVisibility(View.VISIBLE);

        return this;
    }

    //第一个按钮
    public ChooseDialog setPositiveButton(
            String buttonText, final View.OnClickListener listener
    ) {
        positiveButton.setText(buttonText);
        positiveButton.setVisibility(View.VISIBLE);
        // A null listener is allowed; the click then only dismisses the dialog.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onClick(v);
            }
        });
        return this;
    }

    public void show() {
        // With any other tag, the button visibilities and sizes stay as the setters and the layout
        // left them.
        if (layoutTag.equals("default_name")) {
            layoutButtons();
        }

        dialog.show();
        // The window sizing is applied again once the dialog is showing.
        configureWindow();
    }

    public void setCancelable(boolean flag) {
        // Passed straight to the dialog, overriding the cancelable setting made when the dialog
        // was created.
        dialog.setCancelable(flag);
    }

    // 标题
    public ChooseDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    //第二个按钮
    public ChooseDialog setNegativeButton(
            String buttonText, final View.OnClickListener listener
    ) {
        negativeButton.setText(buttonText);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * left margin, so it shares the row. Otherwise the positive button is hidden and the negative
     * one is shown alone at the display width / 2.7, e.g. 1080 / 2.7 = 400 px. The height is 42 dp
     * in both cases.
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
        } else {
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
