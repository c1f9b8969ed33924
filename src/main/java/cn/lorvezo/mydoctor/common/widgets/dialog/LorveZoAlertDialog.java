/*
 * Presents a confirm-style dialog as a DialogFragment whose title, message and up to two buttons
 * come from a nested Builder. The fragment inflates its layout in onCreateView, then binds and
 * hides every part in onViewCreated. When a builder is present, onViewCreated applies each
 * non-empty builder value through the public setters and lays out the buttons; onStart then sets
 * the dialog window width. Button clicks hand the fragment itself to the caller's listener and do
 * not dismiss it, so the listener decides whether to close.
 */
package cn.lorvezo.mydoctor.common.widgets.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.lorvezo.mydoctor.common.R;
import cn.lorvezo.mydoctor.common.utils.ViewUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

public class LorveZoAlertDialog extends DialogFragment {

    public interface DialogButtonClickListener {
        void onButtonClick(DialogFragment dialog, View view);
    }

    /**
     * Holds values that onViewCreated reads directly; the outer class can read these private
     * fields because the Builder is nested inside it.
     */
    public static class Builder {
        private String title;
        private String message;
        private String button1Text;
        private DialogButtonClickListener button1Listener;
        private String button2Text;
        private DialogButtonClickListener button2Listener;
        /** 决定是否将按钮变宽显示 */
        private boolean cancelable;
    }

    /** 弹出窗口标题显示框 */
    private DoctorTextView titleView;
    /** 弹出窗口内容显示框 */
    private DoctorTextView messageView;
    /** 左侧按钮 */
    private DoctorTextView button1;
    /** 右侧按钮 */
    private DoctorTextView button2;

    private LorveZoAlertDialog.Builder builder;

    /**
     * The setters assume onViewCreated has already bound the views; called before that, the view
     * fields are still null.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the text and click handling are set here; whether button1 is visible is decided by
     * layoutButtons.
     */
    public void setButton1(String title, final DialogButtonClickListener listener) {
        button1.setText(title);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.onButtonClick(LorveZoAlertDialog.this, v);
            }
        });
    }

    /**
     * When true, only button2 is shown, at the display width / 2.7, e.g. 1080 / 2.7 = 400 px. When
     * false, both are shown and button2 takes weight 1 with zero base width and a 10 dp left
     * margin. Both cases use a height of 42 dp.
     */
    public void layoutButtons(boolean cancelable) {
        if (cancelable) {
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.VISIBLE);
            // 更新右侧按钮的宽度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dp2px(getContext(), 42)
            );
            params.weight = 0;
            params.setMargins(0, 0, 0, 0);
            params.width = (int) (ViewUtils.getDisplayWidth(getContext()) / 2.7);
            button2.setLayoutParams(params);
        }
        else {
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            // 更新右侧按钮的宽度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewUtils.dp2px(getContext(), 42)
            );
            params.weight = 1;
            params.setMargins(ViewUtils.dp2px(getContext(), 10), 0, 0, 0);
            button2.setLayoutParams(params);
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setButton2(String title, final DialogButtonClickListener listener) {
        button2.setText(title);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.onButtonClick(LorveZoAlertDialog.this, v);
            }
        });
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets no title area and the transparent dialog theme; setCancelable(false) stops back
        // presses and outside touches from dismissing the dialog.
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent);
        setCancelable(false);
    }

    @Nullable
    @Override public View onCreateView(
        LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.common_alertdialog_layout, null);
    }

    @Override public void onStart() {
        super.onStart();
        // By this point the dialog exists, so its window width can be set to five sixths of the
        // screen, e.g. 1080 * 5 / 6 = 900 px.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewUtils.getScreenWidth(getContext()) * 5 / 6;
        getDialog().getWindow().setAttributes(params);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        titleView = (DoctorTextView) view.findViewById(R.id.fragment_alertdialog_layout_title);
        messageView = (DoctorTextView) view.findViewById(R.id.fragment_alertdialog_layout_message);
        button1 = (DoctorTextView) view.findViewById(R.id.fragment_alertdialog_layout_button1);
        button2 = (DoctorTextView) view.findViewById(R.id.fragment_alertdialog_layout_button2);

        // 将子视图设置为不可见
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        button1.setVisibility(View.GONE);
        button2.setVisibility(View.GONE);

        // TextUtils.isEmpty treats null and empty strings alike, so unset builder values leave
        // their views hidden. layoutButtons runs regardless and shows button2, plus button1 when
        // cancelable is false, even if they have no text.
        if (builder != null) {
            if (!TextUtils.isEmpty(builder.title)) {
                setTitle(builder.title);
            }
            if (!TextUtils.isEmpty(builder.message)) {
                setMessage(builder.message);
            }
            if (!TextUtils.isEmpty(builder.button1Text)) {
                setButton1(builder.button1Text, builder.button1Listener);
            }
            if (!TextUtils.isEmpty(builder.button2Text)) {
                setButton2(builder.button2Text, builder.button2Listener);
            }
            layoutButtons(builder.cancelable);
        }

        super.onViewCreated(view, savedInstanceState);
    }
}
