package com.evrodor.dingbox.dingbox.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.setting.BoundBoxTest;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingbox.dingbox.setting.VersionFragment;

import org.junit.Test;

import testing.Wait;

/**
 * The sync service's firmware check: once the home has synced a newly bound box, DingSyncService
 * reads the box's version, reports it and asks the server; a newer firmware is offered in
 * UpdateChooseActivity, which can be put off only when the upgrade is optional.
 */
public class UpdateChooseTest extends BoundBoxTest {

    private UpdateChooseActivity offer(boolean force) {
        server.setFirmware(12, "firmware 1.2".getBytes(), force);
        homeWithBoundBox(true);
        Intent offer = next();
        assertEquals(UpdateChooseActivity.class.getName(), offer.getComponent().getClassName());
        return open(offer);
    }

    @Test
    public void anOptionalUpgradeIsOfferedAndLeadsToTheVersionPage() {
        UpdateChooseActivity choose = offer(false);
        assertEquals(app.getString(R.string.ding_update_choose_optional, "1.2"),
                ((TextView) choose.findViewById(R.id.ding_update_choose_msg)).getText().toString());
        assertEquals(View.VISIBLE, choose.findViewById(R.id.ding_update_choose_cancel).getVisibility());

        choose.findViewById(R.id.ding_update_choose_ok).performClick();
        assertTrue(choose.isFinishing());
        SettingActivity settings = openNext();
        Wait.until("the version page", () -> settings.getSupportFragmentManager().getFragments().get(0) instanceof VersionFragment);
        dfuStart();
    }

    @Test
    public void aForcedUpgradeCannotBePutOff() {
        UpdateChooseActivity choose = offer(true);
        assertEquals(app.getString(R.string.ding_update_choose_force, "1.2"),
                ((TextView) choose.findViewById(R.id.ding_update_choose_msg)).getText().toString());
        assertEquals(View.GONE, choose.findViewById(R.id.ding_update_choose_cancel).getVisibility());
        choose.onBackPressed();
        assertFalse(choose.isFinishing());
    }
}
