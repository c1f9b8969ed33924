/*
 * launch packs the firmware and two flags into the intent, and onCreate reads them back to fill
 * the message and decide whether the dialog can be dismissed. Dismissal by back key or touch
 * outside depends on cancelable alone, while showCancel only hides the cancel button, so the two
 * can differ. Confirming copies the firmware details and the default box into an UpdateVersion and
 * hands them to SettingActivity.
 */
package com.evrodor.dingbox.dingbox.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.UpdateVersion;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;

/**
 * Offers a firmware upgrade found by DingSyncService. An optional upgrade can be put off; a forced
 * one (showCancel and cancelable false) can only be started. Upgrade opens the version page of
 * SettingActivity for the default box.
 */
public class UpdateChooseActivity extends Activity {
    private static final String KEY_FIRMWARE = "firmware";
    private static final String KEY_SHOW_CANCEL = "showCancel";
    private static final String KEY_CANCELABLE = "cancelable";

    /**
     * Read in onCreate and checked again by onBackPressed.
     */
    private boolean cancelable;

    public static void launch(Context context, ResCheckBoxFirmware firmware, boolean showCancel, boolean cancelable) {
        Intent intent = new Intent(context, UpdateChooseActivity.class);
        // NEW_TASK lets a non-activity context, such as a service, start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_FIRMWARE, firmware);
        intent.putExtra(KEY_SHOW_CANCEL, showCancel);
        intent.putExtra(KEY_CANCELABLE, cancelable);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_activity_update_choose);
        // Read back as a Serializable; a launch without this extra leaves firmware null, and
        // getTargetVer below then throws.
        final ResCheckBoxFirmware firmware = (ResCheckBoxFirmware) getIntent().getSerializableExtra(KEY_FIRMWARE);
        // Both flags default to true, so an intent without them gives an optional, dismissable
        // dialog.
        cancelable = getIntent().getBooleanExtra(KEY_CANCELABLE, true);
        setFinishOnTouchOutside(cancelable);

        TextView msg = (TextView) findViewById(R.id.ding_update_choose_msg);
        // The wording follows cancelable, not showCancel; the target version fills the string's
        // placeholder.
        msg.setText(getString(cancelable ? R.string.ding_update_choose_optional : R.string.ding_update_choose_force,
                firmware.getTargetVer()));
        View cancel = findViewById(R.id.ding_update_choose_cancel);
        cancel.setVisibility(getIntent().getBooleanExtra(KEY_SHOW_CANCEL, true) ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ding_update_choose_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade(firmware);
            }
        });
    }

    private void upgrade(ResCheckBoxFirmware firmware) {
        // With no default box nothing is launched, but the dialog still closes.
        BoxInfo boxInfo = BoxDBController.getInstance(this).getDefaultDBBoxData();
        if (boxInfo != null) {
            UpdateVersion updateVersion = new UpdateVersion();
            updateVersion.setBoxName(boxInfo.getBoxName());
            updateVersion.setBoxAddress(boxInfo.getSimpleBoxAddress());
            updateVersion.setTargetVer(firmware.getTargetVer());
            updateVersion.setFirmWareMd5(firmware.getFirmWareMd5());
            updateVersion.setFirmWareUrl(firmware.getFirmWareUrl());
            Intent intent = new Intent(this, SettingActivity.class);
            // Flag 2 travels with the UpdateVersion and BoxInfo extras to SettingActivity.
            intent.putExtra(SettingActivity.SETTING_FLAG_KEY, 2);
            intent.putExtra(SettingActivity.SETTING_UPDATEVERSION_KEY, updateVersion);
            intent.putExtra(SettingActivity.SETTING_BOXINFO_KEY, boxInfo);
            SettingActivity.launch(this, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored when the upgrade is forced.
        if (cancelable) {
            super.onBackPressed();
        }
    }
}
