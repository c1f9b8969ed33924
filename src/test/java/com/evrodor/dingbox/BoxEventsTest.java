/*
 * Verifies that events the box pushes by itself go out as "dingboxmsg_push" broadcasts and update
 * cached box state. bindBox powers on a box, enters the home and binds the box through
 * BindActiveDeviceProcessor, leaving boxService connected. The tests then push events or add
 * records on the StandInBox. They poll the broadcasts Robolectric recorded, through broadcasts and
 * pushedTypes, until the expected number has arrived. The shared box field is set only in bindBox,
 * so every test must call it first.
 */
package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.evrodor.dingbox.base.database.dingboxdb.RecordDBController;
import com.evrodor.dingbox.boxprocessor.BindActiveDeviceProcessor;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.box.StandInBox;
import testing.BoxTest;
import testing.Wait;

/**
 * Job 3 of the BLE library: what the box pushes by itself reaches DingBoxService, which
 * broadcasts it; a new-record event has the records read from the box, sent to the server,
 * cleared on the box and kept in tab_record.
 */
public class BoxEventsTest extends BoxTest {

    /**
     * Action of the home's refresh broadcast. Its first appearance is what the record-sync test
     * waits for before checking the outcome.
     */
    private static final String REFRESH = "com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh_JUSTUI";

    private StandInBox box;

    /** The user's box, bound as the bind screen does it, which leaves it connected. */
    private void bindBox() {
        box = new StandInBox().powerOn();
        enterBoxHome("13800000002");
        // The bind info is filled from a BTDevice made of the box's device and scan record, then
        // marked unbound so the processor will bind it.
        BTDevice device = new BTDevice(box.device(), box.scanRecord());
        BoxInfo info = new BoxInfo();
        info.setBoxAddress(device.getAddress());
        info.setBoxName(device.getName());
        info.setExtraInfo(device.getInfo());
        info.setStatus(BoxInfo.STATUS_UNBIND);
        final List<String> result = new ArrayList<>();
        // Each callback but onStart adds one string. The wait blocks until either outcome is
        // recorded, and a failure shows both error codes in the assertion message.
        new BindActiveDeviceProcessor(app, info, new BindActiveDeviceProcessor.BindActiveListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                result.add("bound");
            }

            @Override
            public void onFail(int errorCode, int subErrorCode) {
                result.add("failed " + errorCode + "/" + subErrorCode);
            }
        }).start();
        Wait.until("the bind", () -> !result.isEmpty());
        assertEquals("bound", result.get(0));
        assertTrue(boxService.isConnectted());
    }

    /**
     * Filters every broadcast sent from the app so far by action. The list is rebuilt on each
     * call, so a polling wait sees broadcasts that arrived since the last poll.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private List<Integer> pushedTypes() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent : broadcasts("dingboxmsg_push")) {
            // A broadcast without the type extra appears as -1, which would break the list
            // comparisons below.
            types.add(intent.getIntExtra(DingBoxService.PUSH_TYPE, -1));
        }
        return types;
    }

    @Test
    public void eventsAreBroadcastAndChargingOnesUpdateTheBatteryCache() {
        bindBox();
        box.pushEvent(3, 1700000100);  // box opened
        box.pushEvent(8, 0);           // battery low, no time
        box.pushEvent(9, 1700000200);  // charging
        Wait.until("three events", () -> pushedTypes().size() == 3);
        // Types come back in push order; an event with a time of 0 is still broadcast.
        assertEquals("[3, 8, 9]", pushedTypes().toString());
        // The charging event has stored a non-empty last charge time.
        assertTrue(BoxInfoUtil.getLastChargeTime().length() > 0);

        box.pushEvent(10, 1700000300); // charged
        Wait.until("the charged event", () -> pushedTypes().size() == 4);
        // The charged event sets the cached battery level to 100.
        assertEquals(100, BoxInfoUtil.getBoxBatteryLevel());
    }

    @Test
    public void aNewRecordIsSyncedToTheServerClearedOnTheBoxAndKept() {
        bindBox();
        bindable(DingSyncService.class); // the home's status bar binds it when the home refreshes
        box.addRecord(1700000000, 1);
        Wait.until("the records synced", () -> !broadcasts(REFRESH).isEmpty());
        // Only one push is broadcast, type 7, the new-record event.
        assertEquals("[7]", pushedTypes().toString());
        // An empty record list on the box shows the records were cleared after the upload.
        assertTrue(box.getRecords().isEmpty());
        // Kept records are looked up by the box's MAC written without colons.
        List<ReminderRecord> kept = RecordDBController.getInstance(app).getRecordsByMac("C0FFEE000001");
        assertEquals(1, kept.size());
        assertEquals(1700000000, kept.get(0).getOpenTime());
        assertEquals(1, kept.get(0).getType());
    }
}
