/*
 * Exercises adding a box through the search flow. Tests use SearchBindTest helpers to grant
 * permissions, open the tips for a phone number, start the search with addDevice and advertise
 * StandInBox devices. They then wait on the fragment returned by current() or on visible layouts
 * through shows. Cases cover picking one of two boxes from BoxListFragment, failure and retry with
 * none in range, a box bound to another user on the test server, Bluetooth switched off, and
 * location permission denied. PermissionAsks is a Robolectric shadow of BLESupportChecker; only
 * the last test installs it, to count permission asks per activity.
 */
package com.evrodor.dingbox.dingbox.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.box.StandInBox;
import testing.Wait;

/** Job: add a box from the home (SearchBindActivity -> tips -> SearchBoxFragment). */
public class AddBoxTest extends SearchBindTest {

    @Test
    public void severalBoxesAreListedAndTheOnePickedIsBound() {
        grantPermissions();
        openTips("13800000001");
        StandInBox first = new StandInBox().powerOn();
        StandInBox second = new StandInBox("C0:FF:EE:00:00:02", "DingBox_0002").powerOn();
        addDevice();
        advertise(first, second);
        Wait.until("the box list", () -> current() instanceof BoxListFragment);
        RecyclerView list = (RecyclerView) current().getView().findViewById(R.id.box_list_recyclerview);
        // The row search below assumes both rows are laid out.
        Wait.until("the rows", () -> list.getChildCount() == 2);
        View row = null;
        // Rows are matched by their name text, not position. If neither row matches, row stays
        // null and the click throws.
        for (int i = 0; i < 2; i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.item_box_list_tv_mac_name);
            if (name.getText().toString().equals("DingBox_0002")) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        Wait.until("the bind page", () -> current() instanceof BoxBindFragment);
        Wait.until("the bind to succeed", () -> shows(R.id.frag_box_bind_success_layout));
        assertTrue(second.isBound());
        // Only the picked box ends up bound.
        assertFalse(first.isBound());
    }

    @Test
    public void withNoBoxInRangeTheSearchFailsAndRetrySearchesAgain() {
        grantPermissions();
        openTips("13800000001");
        // The box is powered on but not advertised until after the retry, so the first search
        // finds nothing.
        StandInBox box = new StandInBox().powerOn();
        addDevice();
        Wait.until("the failure page", () -> shows(R.id.layout_search_failure));
        assertFalse(shows(R.id.layout_search));

        // Retry switches back to the searching layout at once, before any box is seen.
        current().getView().findViewById(R.id.btn_retry).performClick();
        assertTrue(shows(R.id.layout_search));
        advertise(box);
        Wait.until("the bind page", () -> current() instanceof BoxBindFragment);
    }

    @Test
    public void aBoxBoundToAnotherUserIsNotOffered() {
        grantPermissions();
        openTips("13800000001");
        // Binds this box's MAC to a second user added to the test server, so the search must not
        // offer the box.
        server.bindBox("C0FFEE000001", server.addUser("13800000002", "e14fcd72fc01736928c70c08a0328de5"));
        StandInBox box = new StandInBox().powerOn();
        addDevice();
        advertise(box);
        Wait.until("the failure page", () -> shows(R.id.layout_search_failure));
        assertTrue(current() instanceof SearchBoxFragment);
        // A box refused this way is never connected.
        assertFalse(box.isConnected());
    }

    @Test
    public void withBluetoothOffTheUserIsAskedToSwitchItOnAndADeclineEndsTheSearch() {
        grantPermissions();
        openTips("13800000001");
        // With the adapter off, addDevice starts an ACTION_REQUEST_ENABLE request instead of
        // scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        addDevice();
        ShadowActivity.IntentForResult ask = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // Declining the request ends the search on the failure page.
        shadowOf(search).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        Wait.until("the failure page", () -> shows(R.id.layout_search_failure));
    }

    @Test
    public void switchingBluetoothOnWhenAskedOpensOneNewSearch() {
        grantPermissions();
        openTips("13800000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        addDevice();
        ShadowActivity.IntentForResult ask = shadowOf(search).getNextStartedActivityForResult();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The request is answered only after the adapter is really enabled, as a user's switch-on
        // would leave it.
        shadowOf(search).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Wait.idle(500);
        int searches = 0;
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            searches += f instanceof SearchBoxFragment ? 1 : 0;
        }
        assertEquals(2, searches);  // the one that asked, and the one Bluetooth's switch-on opened
    }

    @Test
    public void withoutLocationPermissionNoSearchRuns() {
        // No grantPermissions here, so addDevice has to ask.
        openTips("13800000001");
        new StandInBox().powerOn();
        addDevice();
        ShadowActivity.PermissionsRequest ask = shadowOf(search).getLastRequestedPermission();
        assertTrue(Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Answers with two denials; the search screen then starts no scan and shows neither
        // result.
        search.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Wait.idle(500);
        assertFalse(boxService.getBleManager().isScanningDevices());
        assertTrue(shows(R.id.layout_search));
        assertFalse(shows(R.id.layout_search_failure));
    }

    /** Counts each activity's asks for the box permissions, without showing the request. */
    @Implements(BLESupportChecker.class)
    public static class PermissionAsks {
        /**
         * Static, so it is shared across tests; the test that uses it clears it first.
         */
        static final List<Activity> askers = new ArrayList<>();

        @Implementation
        protected static void startQuestPermissions(Activity activity, int permissionRequestCode) {
            askers.add(activity);
        }
    }

    @Test
    @Config(shadows = PermissionAsks.class, instrumentedPackages = "com.evrodor.boxble.utils")
    public void theSearchScreenOpenedWithoutPermissionAsksForItOnce() {
        PermissionAsks.askers.clear();
        openTips("13800000001");
        // Opening the tips without permissions makes the search activity ask exactly once.
        assertEquals(1, Collections.frequency(PermissionAsks.askers, search));
    }
}
