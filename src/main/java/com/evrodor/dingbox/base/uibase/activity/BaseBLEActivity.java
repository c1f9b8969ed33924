package com.evrodor.dingbox.base.uibase.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;

/**
 * blePermissionsSupport and mFragment hide BaseActivity's fields of the same names. setFragment
 * here overrides the parent's, so the parent's mFragment stays null and the fragment is forwarded
 * results only by this class.
 */
public abstract class BaseBLEActivity extends BaseActivity {

  private static final String TAG = "BaseBLEActivity";
  public boolean blePermissionsSupport = false;
  private BaseFragment mFragment;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Takes the result of the check that super.onCreate made (and asked for the permission with)
    // before it set the layout and called initViews and initData. Those methods therefore see
    // this class's flag still false.
    blePermissionsSupport = super.blePermissionsSupport;
  }

  @Override public boolean checkBlueToothEnable() {
    return BLESupportChecker.checkBlueToothEnable();
  }

  @CallSuper @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The parent calls onBTEnable or onBTDisable for request 11; this class adds only the
    // forwarding to the fragment set through its own setFragment.
    super.onActivityResult(requestCode, resultCode, data);
    if (mFragment != null) {
      mFragment.onActivityResult(requestCode, resultCode, data);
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

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
    if (mFragment != null) {
      mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void reqestBlueToothOpen() {
    // Request code 11 is matched in onActivityResult.
    BLESupportChecker.startRequestBlueToothEnable(BaseBLEActivity.this, 11);
  }

  //蓝牙权限检查
  private boolean checkBLEPermissions() {
    // BLE needs API 18, so older devices return false without requesting anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      if (BLESupportChecker.checkPermission(this)) {
        //权限允许
        return true;
      } else {
        //权限不允许，申请权限
        BLESupportChecker.startQuestPermissions(BaseBLEActivity.this, 12);
      }
    }
    return false;
  }

  /**
   * 权限申请成功
   */
  public void onPermissionGranted() {}

  /**
   * 权限申请失败
   */
  public void onPermissionDenied() {}
}
