/*
 * Base screen that checks the BLE permission before inflating its layout and then calls initViews
 * and initData. It keeps the Rx subscriptions added to it and cancels them in onDestroy. Activity
 * and permission results go first to the single fragment registered with setFragment, then request
 * codes 11 and 12 become the Bluetooth and permission callbacks. A static list of started
 * activities shared by all subclasses drives app-wide foreground and background broadcasts.
 */
package com.evrodor.dingbox.base.uibase.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.base.rxbase.RxSubInterface;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public abstract class BaseActivity extends AppCompatActivity implements RxSubInterface {
  public static final String ACTION_BACKGROUND =
          BaseActivity.class.getName() + "_background";
  public static final String ACTION_FOREGROUND =
          BaseActivity.class.getName() + "_foreground";
  /**
   * Takes the concrete subclass's simple name, so log lines show which screen wrote them.
   */
  public String TAG = this.getClass().getSimpleName();
  public boolean blePermissionsSupport = false;
  private List<Subscription> subscriptions;
  private BaseFragment mFragment;

  /**
   * Shared by every BaseActivity: entries are added in onStart and removed in onStop, so its size
   * is the number of started screens.
   */
  public static ArrayList<Activity> allActivity = new ArrayList<>();

  //填充contentView
  public abstract int getContentLayoutID();

  public abstract void initViews();

  public abstract void initData();

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before setContentView, so initViews and initData already see the result. If the
    // permission is missing, the request is started with code 12 and the flag stays false; the
    // answer comes later through onRequestPermissionsResult, which does not change this flag.
    blePermissionsSupport = checkBLEPermissions();
    setContentView();
  }

  public void setContentView() {
    // The layout must be set before initViews so views can be looked up; initData runs last.
    super.setContentView(getContentLayoutID());
    initViews();
    initData();
  }

  public boolean checkBlueToothEnable() {
    return BLESupportChecker.checkBlueToothEnable();
  }

  /**
   * 请求打开蓝牙
   */
  public void reqestBlueToothOpen() {
    // Request code 11 is the one onActivityResult turns into onBTEnable or onBTDisable.
    BLESupportChecker.startRequestBlueToothEnable(BaseActivity.this, 11);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    unRxSubscribe();
  }

  /**
   * Skips null and already cancelled entries; the list itself is kept, so a later call walks the
   * same entries again.
   */
  @Override public void unRxSubscribe() {
    if (subscriptions != null) {
      for (Subscription subscription : subscriptions) {
        if (subscription != null && !subscription.isUnsubscribed()) {
          subscription.unsubscribe();
        }
      }
    }
  }

  @CallSuper @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (mFragment != null) {
      // The registered fragment sees every result, not only code 11, before this activity's own
      // handling.
      mFragment.onActivityResult(requestCode, resultCode, data);
    }
    switch (requestCode) {
      case 11:
        if (resultCode == Activity.RESULT_OK) {
          onBTEnable();
        } else {
          onBTDisable();
        }
        break;
      default:
        break;
    }
  }

  /**
   * BT 打开时回调
   */
  public void onBTEnable() {}

  /**
   * BT 关闭时回调
   */
  public void onBTDisable() {}

  public void setFragment(BaseFragment fragment) {
    this.mFragment = fragment;
  }

  //<editor-fold desc="跳转相关">
  //如果没有就添加。替换原来的fragment
  public void replaceFragment(int id, Fragment fragment) {
    // The class simple name is both the tag and the back stack entry, so pressing back pops this
    // fragment and brings back the previous one.
    getSupportFragmentManager().beginTransaction()
            .replace(id, fragment, fragment.getClass().getSimpleName())
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack(fragment.getClass().getSimpleName())
            .commit();
  }

  public Fragment getDisplayFragment() {
    Fragment fReturn = null;
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        // Returns the first visible fragment in the manager's list order, or null when none is
        // visible or the list is null.
        if (fragment != null && fragment.isVisible()) {
          return fragment;
        }
      }
    }
    return fReturn;
  }

  public void placeFirstFragment(int id, Fragment fragment) {
    // Not added to the back stack, so back does not return to an empty container.
    getSupportFragmentManager().beginTransaction()
            .replace(id, fragment, fragment.getClass().getSimpleName())
            .commit();
  }
  //</editor-fold>
  //蓝牙权限检查

  private boolean checkBLEPermissions() {
    // Below API 18 it returns false without asking for anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      if (BLESupportChecker.checkPermission(this)) {
        //权限允许
        return true;
      } else {
        //权限不允许，申请权限
        BLESupportChecker.startQuestPermissions(BaseActivity.this, 12);
      }
    }
    return false;
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
    if (mFragment != null) {
      mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    switch (requestCode) {
      case 12:
        // Only the second entry of grantResults is checked, so at least two results are needed;
        // for example {GRANTED, DENIED} leads to onPermissionDenied.
        if (grantResults.length > 1
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          Log.d(TAG, "onRequestPermissionsResult: bleChecker is enable");
          onPermissionGranted();
        } else {
          onPermissionDenied();
        }
        break;
    }
    // Called after the fragment and the code-12 callbacks have run.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * 权限申请成功
   */
  public void onPermissionGranted() {}

  /**
   * 权限申请失败
   */
  public void onPermissionDenied() {}

  //添加一个网络请求订阅接口，方便统一管理，防止内存泄漏
  @Override public void addRxSubscription(Subscription subscription) {
    // Created on first add, so a screen that never subscribes allocates no list.
    if (subscriptions == null) {
      subscriptions = new ArrayList<>();
    }
    subscriptions.add(subscription);
  }

  @Override protected void onStart() {
    super.onStart();
    allActivity.add(this);
    // The foreground broadcast fires only when the count goes from 0 to 1. When one screen opens
    // another, the new one starts before the old one stops, so the count goes 1, 2, 1 and neither
    // broadcast fires.
    if (allActivity.size() == 1) {
      Intent intent = new Intent(ACTION_FOREGROUND);
      sendBroadcast(intent);
    }
  }

  @Override protected void onStop() {
    super.onStop();
    allActivity.remove(this);
    // The background broadcast fires when the last started screen stops.
    if (allActivity.size() == 0) {
      Intent intent = new Intent(ACTION_BACKGROUND);
      sendBroadcast(intent);
    }
  }

  public boolean isForeground() {
    // Reads the shared count, so the answer covers the whole app, not only this screen.
    return allActivity.size() > 0;
  }

  public boolean isBackground() {
    return allActivity.size() == 0;
  }
}
