/*
 * Template for dialog fragments: onCreate reads arguments through getArgsData, onCreateView
 * inflates getLayoutID, and onViewCreated calls initViews and then initData, so subclasses can
 * rely on their views existing when data is applied. finalShow and finalDismiss add and remove the
 * fragment by transaction, printing and swallowing any exception instead of failing the caller.
 */
package com.evrodor.dingcare.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseDialogFragment extends DialogFragment {

  // 打印的日志前缀，标志打印日志所在的类
  private static final String TAG = BaseDialogFragment.class.getSimpleName();

  /** 关闭dialog */
  public void finalDismiss() {
    try {
      if (getActivity() != null) {
        // Removes through the activity's manager, not the one given to finalShow, also after
        // state is saved. Other errors are printed and swallowed.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** 显示dialog */
  public void finalShow(FragmentManager fragmentManager) {
    try {
      // Skips when already added, so repeated calls show a single dialog; commit throws once state
      // is saved, and that exception ends in the catch.
      if (isAdded() || fragmentManager == null) {
        return;
      }
      fragmentManager.beginTransaction().add(this, null).commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** 获取传递给Dialog的数据 */
  public abstract void getArgsData();

  /** 获取当前Dialog的布局 */
  public abstract int getLayoutID();

  /** 初始化Dialog的数据 */
  public abstract void initData();

  /** 初始化Dialog的控件 */
  public abstract void initViews(View parent);

  public void logMsg(String str) {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 获取所需数据
    getArgsData();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // With a null parent, layout params on the layout's root element are not applied.
    return inflater.inflate(getLayoutID(), null);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // Subclasses overriding this must call super first so their views and data are set up before
    // their own code runs.
    super.onViewCreated(view, savedInstanceState);
    // 初始化View
    initViews(view);
    // 初始化数据
    initData();
  }

  /**
   * 手动控制dialog返回键是否有效果
   *
   * @param value false- 回退按钮无效，true- 回退按钮有效
   */
  public void setBackEnable(boolean value) {
    // Needs the dialog to exist, as it does from onViewCreated on; the listener consumes every
    // back key event, both down and up, and lets other keys through, while true removes the
    // listener.
    if (!value) {
      getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
          } else {
            return false; //默认返回 false
          }
        }
      });
    } else {
      getDialog().setOnKeyListener(null);
    }
  }

  /**
   * Does nothing once the fragment is detached from its activity.
   */
  public void toastMsg(String msg) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
  }
}
