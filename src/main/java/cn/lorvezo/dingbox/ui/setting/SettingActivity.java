/*
 * Hosts the setting screens in one container and picks which fragment to load from the "flag"
 * extra. The start overloads build or pass the launching intent. initData maps flag 0 to the
 * settings list, 1 and 3 to web pages, and 2 to the version screen built from two serialized
 * extras. Back presses go to the hosted fragments before the default handling.
 */
package cn.lorvezo.dingbox.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.List;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.StatusBarUtil;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.bean.UpdateVersion;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;

public class SettingActivity extends BaseBLEActivity {
  public static void start(Context context){
    Intent intent = new Intent(context, SettingActivity.class);
    context.startActivity(intent);
  }

  public static void start(Context context, int flag){
    Intent intent = new Intent(context, SettingActivity.class);
    intent.putExtra("flag", flag);
    context.startActivity(intent);
  }

  /**
   * The caller's intent must already target this activity and carry the extras initData reads:
   * "flag", and for flag 2 also "boxinfo" and "updateversion".
   */
  public static void start(Context context, Intent intent){
    context.startActivity(intent);
  }

  @Override
  public int getLayoutId() {
    return R.layout.ding_activity_setting;
  }

  @Override
  public void initContent() {
    StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.ding_grey));
  }

  @Override
  public void initData() {
    Intent intent = getIntent();
    // A missing flag defaults to 0, the settings list. A value other than 0 to 3 loads no
    // fragment.
    int flag = intent.getIntExtra("flag", 0);
    if (flag == 0){
      loadFragment(R.id.ding_activity_setting, SettingFragment.newInstance());
    } else if (flag == 1){
      loadFragment(R.id.ding_activity_setting, DisplayWebFragment.newInstance("guide"));
    } else if (flag == 2){
      BoxInfo boxInfo = (BoxInfo) intent.getSerializableExtra("boxinfo");
      UpdateVersion version = (UpdateVersion) intent.getSerializableExtra("updateversion");
      loadFragment(R.id.ding_activity_setting, VersionFragment.newInstance(version, boxInfo));
    } else if (flag == 3){
      loadFragment(R.id.ding_activity_setting, DisplayWebFragment.newInstance("med_record_history"));
    }
  }

  @Override
  public void onBackPressed() {
    // The first DisplayWebFragment or VersionFragment that reports it handled the back press stops
    // the loop. Only if none does is the default back handling used.
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragments) {
      if((fragment instanceof DisplayWebFragment && ((DisplayWebFragment) fragment).goBackInWeb()) ||
          (fragment instanceof VersionFragment && ((VersionFragment) fragment).handleBackPressed())) {
        return;
      }
    }
    super.onBackPressed();
  }
}
