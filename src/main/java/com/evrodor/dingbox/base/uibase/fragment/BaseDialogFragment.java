/*
 * Base class for dialog fragments. Subclasses supply a layout ID and three hooks: onCreate calls
 * getArgsData, and once the view exists initViews runs before initData. finalShow and finalDismiss
 * add or remove the dialog through plain fragment transactions, without using show/dismiss.
 * setBackEnable decides whether the back key can close the open dialog.
 */
package com.evrodor.dingbox.base.uibase.fragment;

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

public abstract class BaseDialogFragment extends DialogFragment{

  private static final String TAG = BaseDialogFragment.class.getSimpleName();

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArgsData();
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // With a null root, the layout_ attributes on the layout's root element are not applied; the
    // dialog window sizes the view instead.
    return inflater.inflate(getLayoutID(), null);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    initData();
  }

  public void finalShow(FragmentManager manager){
    try {
      // The isAdded check stops the same instance from being added twice. Any exception from
      // commit, such as IllegalStateException after the activity's state is saved, is printed and
      // swallowed.
      if (!isAdded() && manager != null) {
        manager.beginTransaction().add(this, null).commit();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void finalDismiss(){
    try {
      if (getActivity() != null) {
        // commitAllowingStateLoss lets removal proceed even after the activity has saved its
        // state. If the fragment is already detached, getActivity is null and nothing happens.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public void logMsg(String msg){
  }

  public void toastMsg(String msg){
    if (getActivity() != null) {
      Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 设置返回按键是否可用
   * @param enable true可用，false不可用
   */
  public void setBackEnable(final boolean enable){
    // getDialog must be non-null here, so call this only after the dialog is created. The listener
    // consumes both the down and up events of the back key, so the dialog stays open; other keys
    // return false and keep their default handling.
    if (!enable) {
      getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
          }
          return false;
        }
      });
    }else {
      getDialog().setOnKeyListener(null);
    }
  }

  public abstract int getLayoutID();
  public abstract void getArgsData();
  public abstract void initViews(View view);
  public abstract void initData();
}
