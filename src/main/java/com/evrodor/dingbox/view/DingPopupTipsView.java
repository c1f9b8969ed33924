/*
 * Shows one image resource as a full-screen popup that closes on any tap and reports which image
 * was tapped. This layout is itself the popup content: init places a center-cropped ImageView
 * inside it and hands the layout to a PopupWindow sized to match its parent. show stores the
 * resource id, loads the image and opens the window at the parent's origin. A tap first dismisses
 * the window and then passes the stored id to the listener.
 */
package com.evrodor.dingbox.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * 全屏图片提示弹框，点击后关闭
 */
public class DingPopupTipsView extends RelativeLayout {

    private PopupWindow popupWindow;
    private ImageView imageView;

    private int resId;
    private ClickListener clickListener;

    public interface ClickListener{
        void onClick(int resId);
    }

    public DingPopupTipsView(Context context) {
        super(context);
        init();
    }

    private void init() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A background drawable is set alongside focusable so the window takes key input, such as
        // Back, as well as taps.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (clickListener != null) {
                    // The id passed here is the one given to the most recent show call.
                    clickListener.onClick(resId);
                }
            }
        });
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void show(View parent, int resId) {
        // Kept so the click callback can report the image currently on screen.
        this.resId = resId;
        imageView.setImageResource(resId);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
}
