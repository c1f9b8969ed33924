/*
 * Base for pop-up windows whose subclasses supply a layout id and bind their views. Construction
 * inflates the layout, applies setupPopup and update, then calls initViews and onLayoutReady in
 * that order. showAtBottom dims the owning activity's window to half alpha and dismiss restores
 * full alpha, both through setWindowAlpha, which needs the constructor's context to have been an
 * Activity.
 */
package cn.lorvezo.dingbox.common.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.lorvezo.dingbox.R;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;

public abstract class BasePopWindow extends PopupWindow {

  private Activity activity;
  private View contentView;
  private Window window;

  public BasePopWindow(Context context) {
    super(context);
    initContext(context);
  }

  /**
   * This is called from the constructor, so the subclass hooks run before subclass field
   * initializers, and a subclass field with an initializer would overwrite whatever initViews
   * stored in it.
   */
  private void initContext(Context context) {
    if(context instanceof Activity) {
      activity = ((Activity) context);
    }
    inflateContent(context);
    initViews(contentView);
    onLayoutReady();
  }

  public abstract int getLayoutId();
  public abstract void initViews(View contentView);
  public abstract void onLayoutReady();

  /**
   * An alpha of exactly 1 clears the dim-behind flag and any other value sets it, then the alpha
   * is written into the window's attributes.
   */
  public void setWindowAlpha(float alpha) {
    window = activity.getWindow();
    if (alpha == 1f) {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    } else {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.alpha = alpha;
    window.setAttributes(lp);
  }

  public void inflateContent(Context context) {
    contentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
    this.setContentView(contentView);
    setupPopup();
    update();
  }

  public void setupPopup() {
    setTouchable(true);
    setBackgroundDrawable(new BitmapDrawable());
    this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    this.setAnimationStyle(R.style.dialogWindowAnim);
  }

  @Override public void dismiss() {
    super.dismiss();
    setWindowAlpha(1f);
  }

  public void showAtBottom(View view) {
    DeviceUtil.closeSoftInput(activity);
    showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    setWindowAlpha(.5f);
  }
}
