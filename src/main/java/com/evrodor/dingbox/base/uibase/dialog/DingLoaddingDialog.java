/*
 * Shows a blocking loading indicator from the ding_loadding_dialog_layout layout; it reads no
 * arguments and has no view logic, so the base-class hooks stay empty. onCreateDialog makes the
 * back key and touches outside the window do nothing, and onStart turns off the dimming behind the
 * window. The screen beneath stays fully visible while the user cannot close the dialog, so the
 * code that shows it must also dismiss it.
 */
package com.evrodor.dingbox.base.uibase.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseDialogFragment;

/**
 * 项目名称：EvroDor
 * 类描述：等待数据加载loadding对话框
 */
public class DingLoaddingDialog extends BaseDialogFragment{

    @SuppressLint("ValidFragment") public DingLoaddingDialog(){}

    @Override public void getArgsData() {

    }

    @Override public int getLayoutID() {
        return R.layout.ding_loadding_dialog_layout;
    }

    @Override public void initData() {

    }

    @Override public void initViews(View view) {

    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Returning true consumes every back key event, press and release alike, so back never
        // cancels the dialog; other keys return false and get default handling.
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
        // A zero dim amount keeps the content behind at full brightness.
        lp.dimAmount = 0.0f;
        window.setAttributes(lp);
    }
}
