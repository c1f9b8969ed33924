/*
 * Entry screen for searching for and binding a box, chosen by how it is launched. The tips flag
 * places HomeSearchBoxTipsFragment first; otherwise a search starts, using a MAC from the barcode
 * extra when one is present. goScanBTDevice remembers the last non-empty MAC and adds a new
 * SearchBoxFragment on the back stack on every call, including when Bluetooth is enabled. Back is
 * swallowed while an attached BoxBindFragment reports that binding has not failed.
 */
package com.evrodor.dingbox.dingbox.box;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;
import com.evrodor.dingbox.util.dingbox.StatusBarUtil;

import java.util.List;

/**
 * 搜索并绑定 蓝牙宝
 */
public class SearchBindActivity extends BaseBLEActivity {
  /**
   * Empty means no MAC is known; a non-empty value is kept for later calls that pass an empty one.
   */
  private String mMac = "";
  private static final String SEARCH_TIPS = "search_tips";

  public static void launch(Context context) {
    Intent intent = new Intent(context, SearchBindActivity.class);
    context.startActivity(intent);
  }

  public static void launchTips(Context context) {
    Intent intent = new Intent(context, SearchBindActivity.class);
    intent.putExtra(SEARCH_TIPS, true);
    context.startActivity(intent);
  }

  public static void launch(Context context, String mac) {
    Intent intent = new Intent(context, SearchBindActivity.class);
    intent.putExtra(BoxInfoUtil.getBundleBarcodeData(), mac);
    context.startActivity(intent);
  }

  @Override public int getContentLayoutID() {
    return R.layout.ding_activity_searchbind;
  }

  @Override public void initData() {
    Intent intent = getIntent();
    if (null != intent) {
      // The tips flag wins over a MAC extra, and returning skips the search.
      if (intent.hasExtra(SEARCH_TIPS) && intent.getBooleanExtra(SEARCH_TIPS, false)) {
        goSearchTips();
        return;
      } else if (intent.hasExtra(BoxInfoUtil.getBundleBarcodeData())) {
        mMac = intent.getStringExtra(BoxInfoUtil.getBundleBarcodeData());// mac 地址
      }
    }
    goScanBTDevice(mMac);
  }

  @Override public void initViews() {
    // Also starts a search here when the inherited blePermissionsSupport flag is set.
    if (this.blePermissionsSupport) {
      goScanBTDevice(mMac);
    }
    StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.ding_grey));
  }

  /**
   * 启动蓝牙搜索
   */
  public void goScanBTDevice(String mac) {
    // An empty argument keeps the stored MAC. For example, after launching with a scanned MAC,
    // goScanBTDevice("") still searches for that MAC.
    if (!TextUtils.isEmpty(mac)) {
      mMac = mac;
    }

    // Each call adds another fragment and back stack entry, so back pops them one at a time.
    getSupportFragmentManager().beginTransaction()
        .add(R.id.ding_searchbindactivity_framelayout, SearchBoxFragment.newInstance(mMac))
        .addToBackStack((String) null)
        .commit();
  }

  @Override public void onBTEnable() {
    super.onBTEnable();
    // Turning Bluetooth on starts a new search with the remembered MAC.
    goScanBTDevice(mMac);
  }

  public void goSearchTips() {
    placeFirstFragment(R.id.ding_searchbindactivity_framelayout,
        HomeSearchBoxTipsFragment.newInstance());
  }

  @Override public void onBackPressed() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (Fragment f : fragments) {
      // Null entries in the fragment list are skipped; one BoxBindFragment whose bind has not
      // failed is enough to ignore back.
      if (null != f && f instanceof BoxBindFragment && !(
          ((BoxBindFragment) f).getBindFailed())) {
        return;
      }
    }
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.ding_grey));
  }
}
