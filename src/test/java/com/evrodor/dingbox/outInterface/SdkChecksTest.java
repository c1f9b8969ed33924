/*
 * Checks the director's permission calls, release, and the guard each API call runs before its
 * work. Each guard test sets up exactly one failing condition, then callAll issues the six calls
 * in a fixed order and each builds the expected strings in that same order, so a call that reports
 * twice, out of turn or not at all changes the list. Codes seen here: 1007 not initialised, 1002
 * no network, 1003 Bluetooth off, 1005 no box bound, 1006 forced update, and 2005 from init before
 * permissions are granted.
 */
package com.evrodor.dingbox.outInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxDirector;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.PlanDataHelper;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.outInterface.outhelper.InitHelper;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.box.StandInBox;
import testing.Wait;

/**
 * Jobs: checkPermissions, requestPermissions, release; and the checks every call of the API runs
 * first (not initialised, no network, Bluetooth off, no box bound, forced update).
 */
public class SdkChecksTest extends SdkTest {

    /** Each call that runs the checks, with a plan for makePlan. */
    private void callAll() {
        // The calls go in the same order as the names passed to each in the tests; the idle at the
        // end lets asynchronous reports arrive before the list is compared.
        director.bind(callback);
        director.unBind(callback);
        director.makePlan(Collections.singletonList(SdkPlanTest.plan("Aspirin", 1, 30, "08:00")), callback);
        director.stopPlan(callback);
        director.update(callback);
        director.webViewJump(DingBoxDirector.WEB_TYPE_RECORD_HISTORY, callback);
        Wait.idle(200);
    }

    /**
     * Builds the expected strings for calls that share one code; for example each(1002, "bind",
     * "unBind") gives ["bind 1002", "unBind 1002"].
     */
    private static List<String> each(int code, String... calls) {
        String[] r = new String[calls.length];
        for (int i = 0; i < calls.length; i++) {
            r[i] = calls[i] + " " + code;
        }
        return Arrays.asList(r);
    }

    @Test
    public void permissionsAreCheckedAskedForAndNeededByInit() {
        // No permissions are granted yet, so checkPermissions is false and init's only result is
        // 2005.
        director = DingBoxDirector.getInstance(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(director.checkPermissions(app));
        director.init("YOUR_DING_APP_KEY", "1", callback);
        assertEquals(Collections.singletonList("init 2005"), results);

        // requestPermissions returns false while any are missing and asks the host activity for
        // them; the assert needs these five in the request, whatever else it holds.
        assertFalse(director.requestPermissions(host));
        List<String> asked = Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        grantPermissions();
        assertTrue(director.checkPermissions(app));
        assertTrue(director.requestPermissions(host));
    }

    @Test
    public void releaseForgetsTheUserTheBoxAndThePlans() {
        behindInit("13800000001");
        bindBox();
        director.makePlan(Collections.singletonList(SdkPlanTest.plan("Aspirin", 1, 30, "08:00")), callback);
        // A plan is made first so release has a kept plan to clear as well as the user and the
        // box.
        Wait.until("the plan", () -> results.contains("makePlan 1000"));

        String token = UserInfoUtil.getToken();
        assertTrue(InitHelper.getInitStatus());
        director.release();
        // The init flag under the old token reads false despite a default of true, so release left
        // a false value under that key.
        assertEquals("", UserInfoUtil.getToken());
        assertFalse(SharedPref.getBoolean(token + InitHelper.INIT, true));
        // The user id is cached again so the lookups below run with an id present and their empty
        // answers come from the cleared data.
        UserInfoUtil.cacheId(String.valueOf(userId));
        assertNull(BoxDBController.getInstance(app).getBindBoxDeviceByHwid(HWID));
        assertFalse(director.hasBindBox());
        assertFalse(director.hasPlan());
        assertTrue(PlanDataHelper.selectPlanDetail(app, HWID).isEmpty());
        assertEquals(null, BoxManager.getInstance(app).getBoxService());
    }

    @Test
    public void beforeInitEveryCallReportsNotInitialised() {
        // Permissions and a powered box are in place but no init state is set, so every call
        // reports 1007 and neither query finds a box or a plan.
        grantPermissions();
        director = DingBoxDirector.getInstance(app);
        new StandInBox().powerOn();
        callAll();
        assertEquals(each(1007, "bind", "unBind", "makePlan", "stopPlan", "update", "webViewJump"), results);
        assertFalse(director.hasBindBox());
        assertFalse(director.hasPlan());
    }

    @Test
    public void withNoNetworkEveryCallReportsNetError() {
        behindInit("13800000001");
        new StandInBox().powerOn();
        // With no active network every call, webViewJump included, answers 1002.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        callAll();
        assertEquals(each(1002, "bind", "unBind", "makePlan", "stopPlan", "update", "webViewJump"), results);
    }

    @Test
    public void withBluetoothOffCallsReportItButWebPagesOpen() {
        behindInit("13800000001");
        bindBox();
        // Clearing the list drops the bind result so only the calls under test are compared.
        results.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        callAll();
        assertEquals(each(1003, "bind", "unBind", "makePlan", "stopPlan", "update"), results);
        // webViewJump reports nothing with Bluetooth off and opens the web activity instead.
        assertEquals(DingWebViewActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void withNoBoxBoundCallsReportItButBindOpensTheScanner() {
        behindInit("13800000001");
        new StandInBox().powerOn();
        callAll();
        // bind is absent from the list: with no box bound it reports nothing and starts the QR
        // scanner, which next() reads.
        assertEquals(each(1005, "unBind", "makePlan", "stopPlan", "update", "webViewJump"), results);
        assertEquals(DingQRCodeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aForcedUpdateStopsPlansUntilTheBoxIsUpdated() {
        behindInit("13800000001");
        bindBox();
        // The server offers firmware 12 marked as forced, and initBehindTheCheck fetches that
        // firmware state, so the director knows an update is required.
        server.setFirmware(12, "firmware 1.2".getBytes(), true);
        initBehindTheCheck();
        results.clear();

        director.makePlan(Collections.singletonList(SdkPlanTest.plan("Aspirin", 1, 30, "08:00")), callback);
        Wait.idle(200);
        director.stopPlan(callback);
        // Both plan calls answer 1006 while the forced update is pending.
        assertEquals(each(1006, "makePlan", "stopPlan"), results);
    }
}
