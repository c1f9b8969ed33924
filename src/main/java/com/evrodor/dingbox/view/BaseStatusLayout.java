/*
 * Status-bar view that shows one of three looks: an error message, a plain warning, or a warning
 * with an action button that switches to a loading spinner when tapped. Every constructor inflates
 * the same child layout and caches its views. Each setter sets the background, the text colour and
 * the visibility of both the spinner and the button, so whichever setter is called last fully
 * decides what is shown.
 */
package com.evrodor.dingbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class BaseStatusLayout extends RelativeLayout {

  private RelativeLayout layout_2;
  private ProgressBar syncProgress;
  private TextView syncStartBtn;
  private TextView tvTitle;

  public BaseStatusLayout(Context context) {
    super(context);
    init(context);
  }


  public BaseStatusLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BaseStatusLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    // 添加子布局到状态栏中
    View view = LayoutInflater.from(context).inflate(R.layout.ding_status_layout, this, false);
    // The child is inflated unattached and then added once, so the lookups below search this
    // inflated subtree.
    addView(view);
    layout_2 = (RelativeLayout) findViewById(R.id.ding_status_layout);
    tvTitle = (TextView) findViewById(R.id.ding_status_title);
    syncProgress = (ProgressBar) findViewById(R.id.sync_progress);
    syncStartBtn = (TextView) findViewById(R.id.start_sync);
  }


  // 提示错误
  public void setErrorTips(String errorTips) {
    // Error mode hides both the spinner and the button, leaving only the text on the error
    // background.
    layout_2.setBackgroundResource(R.color.ding_status_error);
    tvTitle.setText(errorTips);
    tvTitle.setTextColor(getResources().getColor(R.color.ding_white));
    syncProgress.setVisibility(View.GONE);
    syncStartBtn.setVisibility(View.GONE);

  }

  //  普通的通知框
  public void setWarningTips(String warningTips) {
    layout_2.setBackgroundResource(R.color.ding_status_warnning);
    tvTitle.setText(warningTips);
    tvTitle.setTextColor(getResources().getColor(R.color.ding_status_switch));
    syncProgress.setVisibility(View.GONE);
    syncStartBtn.setVisibility(View.GONE);

  }


  // warningTips:提示文本
  // loadingTips: 加载中提示文本
  // buttonText: 按钮文本
  // showLoading: 是否直接显示加载状态
  // listener： 按钮监听
  public void setWarningTips(String warningTips, final String loadingTips, String buttonText, boolean showLoading, final OnClickListener listener) {
    layout_2.setBackgroundResource(R.color.ding_status_warnning);
    tvTitle.setTextColor(getResources().getColor(R.color.ding_status_switch));
    // The button text is set even when loading hides the button, so the same text appears if it is
    // shown later.
    syncStartBtn.setText(buttonText);

    // showLoading true goes straight to the loading state; false shows the warning text with the
    // button.
    if (showLoading) {
      tvTitle.setText(loadingTips);
      syncProgress.setVisibility(View.VISIBLE);
      syncStartBtn.setVisibility(View.GONE);
    } else {
      tvTitle.setText(warningTips);
      syncProgress.setVisibility(View.GONE);
      syncStartBtn.setVisibility(View.VISIBLE);
    }


    // A tap runs the caller's listener first, if there is one, then switches this view to loading.
    // It stays in loading until one of the setters is called again.
    syncStartBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onClick(v);
        }
        syncStartBtn.setVisibility(View.GONE);
        tvTitle.setText(loadingTips);
        syncProgress.setVisibility(View.VISIBLE);
      }
    });
  }


}
