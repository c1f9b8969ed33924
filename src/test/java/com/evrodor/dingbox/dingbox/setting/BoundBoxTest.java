package com.evrodor.dingbox.dingbox.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.boxprocessor.BindActiveDeviceProcessor;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.upgrade.DfuService;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;

import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

import standin.box.StandInBox;
import testing.BoxTest;
import testing.Wait;

/**
 * Base of the box settings and firmware tests: the box home with the stand-in box bound, and the
 * way from the home's box icon to the settings.
 */
public abstract class BoundBoxTest extends BoxTest {

    protected static final String HWID = "C0FFEE000001";

    protected StandInBox box;
    protected HomeActivity home;

    /** The box home, with the phone's Bluetooth on and the stand-in box in range, not bound yet. */
    protected void homeWithBoxInRange() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        home = enterBoxHome("13800000001");
        bindable(DingSyncService.class); // the home's status bar binds it
        box = new StandInBox().powerOn();
        box.setBattery(4100, 2, 0);
    }

    /**
     * Binds the box as the bind screen does, through BindActiveDeviceProcessor with what the scan
     * found; returns 0 once bound, else the processor's error code.
     */
    protected int bind() {
        BoxInfo info = new BoxInfo();
        info.setBoxAddress(StandInBox.DEFAULT_MAC);
        info.setBoxName(StandInBox.DEFAULT_NAME);
        info.setStatus(BoxInfo.STATUS_UNBIND);
        info.setExtraInfo(new BoxConfigInfo(box.scanRecord()));
        final Integer[] result = new Integer[1];
        new BindActiveDeviceProcessor(home, info, new BindActiveDeviceProcessor.BindActiveListener() {
            public void onStart() {
            }

            public void onSuccess() {
                result[0] = 0;
            }

            public void onFail(int errorCode, int subErrorCode) {
                result[0] = errorCode;
            }
        }).start();
        Wait.until("the bind to end", () -> result[0] != null);
        return result[0];
    }

    /**
     * The box home with the stand-in box bound, then refreshed as the bind screen leaves it: the
     * home syncs the box (and with checkVersion, checks its firmware).
     */
    protected void homeWithBoundBox(boolean checkVersion) {
        homeWithBoxInRange();
        assertEquals(0, bind());
        if (checkVersion) {
            HomeActivity.launchRefreshDataAndCheckVersion(home);
        } else {
            HomeActivity.launchRefreshData(home);
        }
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(home, next());
        Wait.until("the home to read the box's battery", () -> BoxInfoUtil.getBoxBatteryLevel() >= 0);
    }

    /** Home box icon -> SettingActivity, once its version check has landed. */
    protected SettingActivity openSettings() {
        home.findViewById(R.id.ding_box).performClick();
        SettingActivity settings = openNext();
        View version = settings.findViewById(R.id.frag_setting_tv_version);
        View latest = settings.findViewById(R.id.frag_setting_tv_version_prompt);
        Wait.until("the version check to land", () -> version.getVisibility() == View.GONE || latest.getVisibility() == View.GONE);
        Wait.idle(500); // the settings drop a click within 500 ms of the last
        return settings;
    }

    /** The next start of the DFU service (other services the app starts on the way are passed over). */
    protected Intent dfuStart() {
        final Intent[] started = new Intent[1];
        Wait.until("the DFU service to be started", () -> {
            started[0] = shadowOf(app).getNextStartedService();
            return started[0] != null && DfuService.class.getName().equals(started[0].getComponent().getClassName());
        });
        return started[0];
    }

    protected static Fragment top(SettingActivity settings) {
        List<Fragment> fragments = settings.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }
}
