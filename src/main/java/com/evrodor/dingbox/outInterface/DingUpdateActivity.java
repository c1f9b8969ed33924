/*
 * Hosts DingUpdateFragment for a firmware upgrade described by a ResCheckBoxFirmware passed in the
 * intent. It swallows the back key while the fragment reports a download in progress. On
 * destruction it sends a local cancel broadcast unless BoxHelper.isLasted() returns true.
 */
package com.evrodor.dingbox.outInterface;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;
import com.evrodor.dingbox.outInterface.outhelper.BoxHelper;

/**
 * 升级Activity
 */
public class DingUpdateActivity extends BaseActivity {

    public static final String FIRM_WARE = "firmWare";

    public static void launch(Context packageContext, ResCheckBoxFirmware resCheckBoxFirmware) {

        Intent i = new Intent(packageContext, DingUpdateActivity.class);
        // NEW_TASK lets callers start the screen from a non-activity context. CLEAR_TOP reuses an
        // existing instance in the task by clearing the activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(FIRM_WARE, resCheckBoxFirmware);
        packageContext.startActivity(i);
    }

    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_fragment_container;
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        ResCheckBoxFirmware resCheckBoxFirmware = (ResCheckBoxFirmware) intent.getSerializableExtra(FIRM_WARE);
        // The firmware read from the extra is handed to the fragment through its arguments.
        placeFirstFragment(R.id.fragment_container, DingUpdateFragment.newInstance(resCheckBoxFirmware));
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onBackPressed() {
        DingUpdateFragment updateFragment = (DingUpdateFragment) getSupportFragmentManager()
                .findFragmentByTag(DingUpdateFragment.class.getSimpleName());
        // Back is ignored entirely while downloading. If no fragment is found under the class's
        // simple-name tag, back proceeds normally.
        if (updateFragment == null || !updateFragment.isDownloading()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // DingUpdateFragment.updateSuccess calls BoxHelper.setUpdateLasted before leaving, and
        // this check decides at teardown whether local listeners get the update-cancel action.
        if (!BoxHelper.isLasted()) {
            LocalBroadcastManager.getInstance(DingApplication.getInstance()).sendBroadcast(
                    new Intent("com.evrodor.dingbox.utils.VersionHelper_update_cancel"));
        }
        super.onDestroy();
    }
}
