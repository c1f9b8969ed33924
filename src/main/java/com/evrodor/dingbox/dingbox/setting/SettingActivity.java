/*
 * Hosts the setting screens and chooses which fragment opens first from an int flag in the
 * starting intent. The launch overloads start it with no flag, with a flag, or with a prepared
 * intent. initData reads the flag and places a SettingFragment, VersionFragment or
 * DisplayWebFragment. onBackPressed checks the attached fragments first and only lets the activity
 * handle back when none of them holds it.
 */
package com.evrodor.dingbox.dingbox.setting;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.UpdateVersion;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.util.dingbox.StatusBarUtil;

/**
 * 设置页面对外跳转
 */
public class SettingActivity extends BaseBLEActivity {

    /**
     * Intent extra keys; the version and box-info keys are read only for flag 2.
     */
    public final static String SETTING_FLAG_KEY = "flag";
    public static final String SETTING_UPDATEVERSION_KEY = "updateversion";
    public static final String SETTING_BOXINFO_KEY = "boxinfo";
    public static final int MED_RECORD_HISTORY = 3;
    /**
     * 进入设置页面
     */
    public static void launch(Context context) {
        // Without a flag, initData reads the default 0 and opens SettingFragment.
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * 进入设置页面，跳转到指定页
     *  flag  跳转页的标志
     */
    public static void launch(Context context, int flag) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra(SETTING_FLAG_KEY, flag);
        context.startActivity(intent);
    }

    /**
     * The intent is started unchanged, so the caller must set the target class and any flag and
     * extras.
     */
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_setting;
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // Flag 0 opens the main settings, 2 opens VersionFragment with the serialized extras, and
        // MED_RECORD_HISTORY (3) opens the web page. Any other value places no fragment.
        int tag = intent.getIntExtra(SETTING_FLAG_KEY, 0) ;
        if(tag == 0) {
            placeFirstFragment(R.id.ding_activity_setting, SettingFragment.newInstance());
        } else if (tag == 2) {
            BoxInfo boxInfo = (BoxInfo) intent.getSerializableExtra(SETTING_BOXINFO_KEY);
            UpdateVersion updateVersion = (UpdateVersion) intent.getSerializableExtra(SETTING_UPDATEVERSION_KEY);
            placeFirstFragment(R.id.ding_activity_setting, VersionFragment.newInstance(updateVersion,boxInfo));
        }else if(tag == MED_RECORD_HISTORY){
            placeFirstFragment(R.id.ding_activity_setting,DisplayWebFragment.newInstance("med_record_history"));
        }
    }

    @Override
    public void initViews() {
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.ding_grey));
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        boolean canShowNextFragment = true;
        // Scanning stops at the first fragment that holds back: a DisplayWebFragment whose back()
        // returns true, or a VersionFragment that is still downloading.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof DisplayWebFragment
                    && ((DisplayWebFragment) fragment).back()) {
                canShowNextFragment = false;
                break;
            } else if (fragment instanceof VersionFragment) {
                VersionFragment versionFragment = (VersionFragment) fragment;
                if (versionFragment.isDownloading()) {
                    canShowNextFragment = false;
                    break;
                }
            }
        }
        // Only when no fragment held the press does the default back handling run.
        if (canShowNextFragment) {
            super.onBackPressed();
        }
    }
}
