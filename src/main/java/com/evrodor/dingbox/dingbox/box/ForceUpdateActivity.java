/*
 * Hosts ForceUpdateFragment for a single box and keeps the user on the page while that fragment
 * disallows going back. launch puts the box into the intent. initData reads it back and places the
 * fragment as the first one in the container. onBackPressed checks each attached
 * ForceUpdateFragment through isCanbak before allowing back. The status bar is set to grey in
 * initViews and set again in onDestroy.
 */
package com.evrodor.dingbox.dingbox.box;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.util.dingbox.StatusBarUtil;

import java.util.List;

/**
 * 人工升级页面,针对版本结构(硬件) FirmwareV9之前的版本升级功能
 */

public class ForceUpdateActivity extends BaseBLEActivity {

  private static String TAG = "ForceUpdateActivity";

  public static final String INFO_KEY = "boxInfo_key";

  public static void launch(Context c, BoxInfo boxInfo) {
    Intent i = new Intent(c, ForceUpdateActivity.class);
    // NEW_TASK lets callers start this from any Context, not only from an Activity.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Read back with getSerializableExtra in initData, so BoxInfo must be Serializable to survive
    // the round trip.
    i.putExtra(INFO_KEY, boxInfo);
    c.startActivity(i);
  }

  @Override public int getContentLayoutID() {
    return R.layout.ding_activity_forceupdate;
  }

  @Override public void initData() {
    Intent i = getIntent();
    if (null != i) {
      BoxInfo boxInfo = (BoxInfo) i.getSerializableExtra(INFO_KEY);
      placeFirstFragment(R.id.ding_activity_forceupdate, ForceUpdateFragment.newInstance(boxInfo));
    } else {
      // With no intent, the fragment is created with a null box.
      placeFirstFragment(R.id.ding_activity_forceupdate, ForceUpdateFragment.newInstance(null));
    }
  }

  @Override public void initViews() {
    StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.ding_grey));
  }

  @Override public void onBTEnable() {
    super.onBTEnable();
  }

  /**
   * Back does nothing while any attached ForceUpdateFragment reports isCanbak() false. Other
   * fragments in the list are skipped.
   */
  @Override public void onBackPressed() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (Fragment f : fragments) {
      if (f instanceof ForceUpdateFragment) {
        if (!(((ForceUpdateFragment) f).isCanbak())) {
          return;
        }
      }
    }
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Sets the grey status bar colour again as the activity is destroyed.
    StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.ding_grey));
  }
}
