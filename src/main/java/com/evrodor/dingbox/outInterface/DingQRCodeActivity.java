/*
 * Hosts the QR scan flow in a single fragment container. DingQRFragment is placed first, and
 * goScanBTDevice replaces it with DingCheckBoxStatusFragment carrying the scanned text. If the
 * database still has no default box when the activity is destroyed, BindBoxHelper.bindCancel is
 * reported.
 */
package com.evrodor.dingbox.outInterface;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.outInterface.outhelper.BindBoxHelper;

/**
 * 二维码扫码页
 * 备注：该页面Activity和Fragment耦合比较高，和其主Fragment有强依赖
 */
public class DingQRCodeActivity extends BaseActivity {

  @Override
  public int getContentLayoutID() {
    return R.layout.ding_activity_fragment_container;
  }


  public void goScanBTDevice(String barcodeDate) {
    replaceFragment(R.id.fragment_container,
        DingCheckBoxStatusFragment.newInstance(barcodeDate));
  }

  @Override
  public void initData() {
    placeFirstFragment(R.id.fragment_container,new DingQRFragment());
  }

  @Override
  public void initViews() {
    // FLAG_TRANSLUCENT_STATUS exists from API 19, so it is ORed into the existing window flags
    // only on those versions.
    if (Build.VERSION.SDK_INT >= 19) {
      // 透明状态栏
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      attributes.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | attributes.flags;
    }
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override protected void onDestroy() {
    // Cancellation is reported only when no default box record exists at destruction time; if a
    // bind has stored one, nothing is reported here.
    if (BoxDBController.getInstance(DingApplication.getInstance())
        .getDefaultDBBoxData() == null) {
      BindBoxHelper.bindCancel();
    }
    super.onDestroy();
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen. FLAG_ACTIVITY_CLEAR_TOP
   * reuses an existing instance in the task by clearing the activities above it.
   */
  public static void launch(Context context) {
    Intent intent = new Intent(context, DingQRCodeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }
}
