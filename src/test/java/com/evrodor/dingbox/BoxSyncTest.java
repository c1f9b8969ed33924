/*
 * Checks that reminders held on the server end up as the alarm plan on a StandInBox. The tests
 * build on ReminderScreens helpers such as home, reminder, today, openFromList and backToHome. The
 * box and home fields are set by home() and bindBox before use. The first test makes the home's
 * automatic sync fail on a busy box, then retries through the status bar's sync button. The second
 * deletes the only reminder and expects an empty plan. Both end by matching the box's last
 * reminder time against the cached server time.
 */
package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.boxprocessor.BindActiveDeviceProcessor;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.reminder.ReminderScreens;
import com.evrodor.dingbox.dingbox.reminder.ui.ReminderActivity;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;

import org.junit.Test;

import java.util.List;

import standin.box.StandInBox;
import testing.Wait;

/** Sync to the box: the reminders the server holds become the plan the box keeps. */
public class BoxSyncTest extends ReminderScreens {

    private StandInBox box;
    private HomeActivity home;

    @Test
    public void theStatusBarsSyncFetchesTheRemindersAndSendsThemToTheBoxInSeveralPackets() {
        homeWithBoundBox();
        long[] week = new long[7];
        for (int i = 0; i < 7; i++) {
            // Today at 08:00 plus i whole days; week[6] is 6 × 86400 = 518400 s after week[0]. The
            // L suffix keeps the sum in long arithmetic.
            week[i] = today(8, 0) + i * 86400L;
        }
        reminder(3, "Aspirin", week);                       // set on another phone while the box is away
        // Connection dropped and box busy before the home is entered again, so the automatic sync
        // that follows cannot succeed.
        box.dropConnection();
        box.setBusy(true);
        home = reenterHome();                               // the home connects at once: the busy box fails the sync
        // Advertising only once scanning has started makes the home's reconnect find the box.
        Wait.until("the box to be searched for", () -> boxService.getBleManager().isScanningDevices());
        box.advertise();
        TextView sync = (TextView) home.findViewById(R.id.start_sync);
        Wait.until("the status bar's sync button", () -> sync.isShown());
        assertEquals("同步", sync.getText().toString());
        // The failed sync left nothing on the box.
        assertEquals(0, box.getReminders().size());

        box.setBusy(false);
        box.dropConnection();                               // away again, and back when the user taps sync
        sync.performClick();
        Wait.until("the box to be searched for", () -> boxService.getBleManager().isScanningDevices());
        box.advertise();
        // Seven entries, one per time in the single reminder's week array.
        Wait.until("the plan on the box", () -> box.getReminders().size() == 7);

        List<int[]> plan = box.getReminders();
        for (int i = 0; i < 7; i++) {
            assertEquals(week[i], plan.get(i)[0]);          // alarm time
            assertEquals(0, plan.get(i)[1]);                // days
            assertEquals(7, plan.get(i)[2]);                // every 7 days
        }
        // Locally it is still one reminder, though the box holds seven alarms.
        assertEquals(1, ReminderDBController.getReminders().size());
        // The box records the server time of the plan it was sent, which ties the box's plan to
        // the server's reminder version.
        assertEquals(PersonInfo.getCached().getReminderServerTime(), box.getLastReminderTime());
        // After a good sync the pending-update flag clears and the sync button hides.
        Wait.until("the status bar to clear", () -> !PersonInfo.needUpdateBoxReminder() && !sync.isShown());
    }

    @Test
    public void deletingTheLastReminderClearsThePlanOnTheBox() {
        home = home();
        reminder(1, "Aspirin", today(8, 0));
        bindBox();                                          // the bind ends in a sync: the box gets the plan
        Wait.until("the plan on the box", () -> box.getReminders().size() == 1);
        assertEquals(today(8, 0), box.getReminders().get(0)[0]);

        // Opens the reminder by the 08:00 row in the home's list.
        ReminderActivity ra = openFromList(home, "08:00");
        ra.findViewById(R.id.reminder_del).performClick();
        // The short idle lets the delete confirmation show before its confirm button is clicked.
        Wait.idle(100);
        dialogOf(shown(ra)).getDialog().findViewById(R.id.confirm_btn).performClick();
        backToHome(home);
        Wait.until("the plan cleared on the box", () -> box.getReminders().isEmpty());
        assertEquals(PersonInfo.getCached().getReminderServerTime(), box.getLastReminderTime());
        // The emptied plan still counts as synced, so no update is pending.
        assertFalse(PersonInfo.needUpdateBoxReminder());
    }

    // ---------------------------------------------------------------- steps

    private void homeWithBoundBox() {
        home = home();
        bindBox();
    }

    /**
     * Binds the stand-in box through BindActiveDeviceProcessor, as the bind screen binds it, then
     * leaves for the home as the bind screen does: the home refreshes, connects and syncs the box.
     */
    private void bindBox() {
        // Grants the location, phone, camera, storage and audio permissions up front, so no
        // permission request interrupts the bind.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        box = new StandInBox().powerOn();
        BoxInfo info = new BoxInfo();
        info.setBoxAddress(StandInBox.DEFAULT_MAC);
        info.setBoxName(StandInBox.DEFAULT_NAME);
        info.setStatus(BoxInfo.STATUS_UNBIND);
        // Extra info is parsed from the box's own scan record.
        info.setExtraInfo(new BoxConfigInfo(box.scanRecord()));
        // One-element array, so the anonymous listener can set a flag the wait can read.
        final boolean[] bound = new boolean[1];
        new BindActiveDeviceProcessor(home, info, new BindActiveDeviceProcessor.BindActiveListener() {
            public void onStart() {
            }

            public void onSuccess() {
                bound[0] = true;
            }

            public void onFail(int errorCode, int subErrorCode) {
                // A failed bind fails the test with both error codes in the message.
                throw new AssertionError("bind failed " + errorCode + "/" + subErrorCode);
            }
        }).start();
        Wait.until("the box to be bound", () -> bound[0]);
        // The refresh launch and the return to home start the home's connect-and-sync. The wait
        // ends once a battery level is known (0 or more) and the sync progress is hidden.
        HomeActivity.launchRefreshDataAndCheckVersion(home);
        backToHome(home);
        Wait.until("the sync after the bind", () -> BoxInfoUtil.getBoxBatteryLevel() >= 0
                && !home.findViewById(R.id.sync_progress).isShown());
    }
}
