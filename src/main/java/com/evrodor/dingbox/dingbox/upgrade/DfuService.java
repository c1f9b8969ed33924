/*
 * Nordic DFU service whose notifications open SettingActivity when tapped.
 */
package com.evrodor.dingbox.dingbox.upgrade;

import android.app.Activity;

import com.evrodor.dingbox.dingbox.setting.SettingActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return SettingActivity.class;
    }
}
