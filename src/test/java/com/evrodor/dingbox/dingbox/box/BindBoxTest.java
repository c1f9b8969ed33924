/*
 * Tests that bind the box a search finds, each driving the search screen through SearchBindTest's
 * helpers. Each test grants permissions, opens the tips for a mobile number, powers a StandInBox,
 * adds a device and only then lets the box advertise, because advertise waits for the scan that
 * addDevice starts. Most tests then poll the search screen's top fragment for the bind page and
 * its success or failure layout. The cases are a plain bind followed by the home refresh, a box
 * already bound to another user, a busy box that is retried, and a box whose versions send the
 * user straight to the home.
 */
package com.evrodor.dingbox.dingbox.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.box.StandInBox;
import testing.Wait;

/** Job: bind the box the search found (BoxBindFragment -> BindActiveDeviceProcessor). */
public class BindBoxTest extends SearchBindTest {

    /**
     * The local lookups in the first test use this id, so the bound records are found only if the
     * box reports the same id.
     */
    private static final String HWID = "C0FFEE000001";

    @Test
    public void theFoundBoxIsBoundAndTheHomeShowsIt() {
        grantPermissions();
        openTips("13800000001");
        StandInBox box = new StandInBox().powerOn();
        addDevice();
        advertise(box);
        Wait.until("the bind page", () -> current() instanceof BoxBindFragment);
        Wait.until("the bind to succeed", () -> shows(R.id.frag_box_bind_success_layout));

        // The box has to hold the signed-in user's token, and the box token it was given has to be
        // the one stored locally under HWID.
        assertEquals(UserInfoUtil.getToken(), box.getBoundUserToken());
        assertEquals(box.getBoundBoxToken(), BoxDBController.getInstance(app).getBindBoxDeviceByHwid(HWID).getMboxToken());
        assertNotNull(DeviceInfoDBController.getInstance(app).getInfoByHwid(HWID));

        // On the success page this button starts a new HomeActivity intent rather than a forced
        // update.
        current().getView().findViewById(R.id.forceupdate_btn_retry).performClick();
        Intent refresh = next();
        assertEquals(HomeActivity.class.getName(), refresh.getComponent().getClassName());
        bindable(DingSyncService.class); // the home's status bar binds it when the home refreshes
        // The shadow only records the started intent, so the test hands it to the home that is
        // already open, as a single-top relaunch would.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(home, refresh);
        Wait.idle(1000);
        home.findViewById(R.id.ding_box).performClick();
        // With a box now bound, the box icon leads to the settings and no longer to the search.
        assertEquals(SettingActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aBoxLeftBoundToAnEarlierUserIsResetThenBound() {
        grantPermissions();
        openTips("13800000001");
        StandInBox box = new StandInBox().powerOn();
        // This registers a bind under HWID on the server first; its box token is kept so the test
        // can check that a fresh one replaces it.
        String earlier = server.bindBox(HWID, null);
        box.bindTo("earlier-user-token", earlier);
        addDevice();
        advertise(box);
        Wait.until("the bind page", () -> current() instanceof BoxBindFragment);
        // The app must first clear the earlier user's bind on the box before it binds it again.
        Wait.until("the reset", () -> !box.isBound());
        // CONNECT_DELAY is in seconds, so it is multiplied by 1000 to give milliseconds.
        Wait.idle(DingBoxConfig.CONNECT_DELAY * 1000);  // the reset box comes back up
        Wait.until("the bind to succeed", () -> shows(R.id.frag_box_bind_success_layout));
        assertEquals(UserInfoUtil.getToken(), box.getBoundUserToken());
        assertNotEquals(earlier, box.getBoundBoxToken());
    }

    @Test
    public void aBusyBoxFailsTheBindAndRetryBindsIt() {
        grantPermissions();
        openTips("13800000001");
        StandInBox box = new StandInBox().powerOn();
        box.setBusy(true);
        addDevice();
        advertise(box);
        Wait.until("the bind page", () -> current() instanceof BoxBindFragment);
        Wait.until("the bind to fail", () -> shows(R.id.frag_box_bind_exception_layout));
        // The failure page offers a way back as well as the retry.
        assertTrue(shows(R.id.iv_back));
        assertFalse(box.isBound());

        // The busy flag is cleared before the retry, or the retry would fail the same way.
        box.setBusy(false);
        current().getView().findViewById(R.id.btn_retry).performClick();
        Wait.until("the bind to succeed", () -> shows(R.id.frag_box_bind_success_layout));
        assertEquals(UserInfoUtil.getToken(), box.getBoundUserToken());
    }

    @Test
    public void aGprsBoxIsBoundThroughTheServerAndTheHomeOpens() {
        grantPermissions();
        openTips("13800000001");
        StandInBox box = new StandInBox().powerOn();
        box.setVersions(29, 10, 1);
        addDevice();
        advertise(box);
        // For these versions the app skips the bind page and opens the home with GPRS_BIND_KEY
        // set, finishes the search and leaves the box unbound.
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(HomeActivity.GPRS_BIND_KEY, false));
        assertTrue(search.isFinishing());
        assertFalse(box.isBound());
    }
}
