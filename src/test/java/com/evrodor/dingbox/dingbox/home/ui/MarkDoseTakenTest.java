package com.evrodor.dingbox.dingbox.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.Test;

import testing.Wait;

/**
 * Job: marking a dose taken from the box home. The "due now" heading of today's list
 * (HomeReminderListAdapter) brings up the alarm (AlarmClockService -> AlarmActivity), whose
 * "taken" sends POST mrecord/add; the home then refreshes its list and statistics.
 */
public class MarkDoseTakenTest extends HomeTest {

    private HomeActivity home;

    @Test
    public void takingTheDueDoseRefreshesTheListAndTheStatistics() {
        AlarmActivity alarm = alarmOfTheDueDose();
        alarm.findViewById(R.id.ding_take_medicine_yes).performClick();
        Wait.until("the statistics", () -> "1/1".equals(text(R.id.today_record_progress)));
        assertTrue(alarm.isFinishing());
        assertEquals("1", text(R.id.record_count));
        Wait.until("the dose off the list", () -> home.homeReminderListAdapter.getData().get(0).planTime > now());

        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started so far
        }
        app.sendBroadcast(new Intent(BaseActivity.ACTION_FOREGROUND));  // the app back at the front
        Wait.idle(200);
        assertNull("the alarm again", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRefusedRecordLeavesTheAlarmOpen() {
        AlarmActivity alarm = alarmOfTheDueDose();
        UserInfoUtil.cacheToken("0badf00d");       // a token the server no longer accepts
        alarm.findViewById(R.id.ding_take_medicine_yes).performClick();
        waitToast("打卡失败");
        assertFalse(alarm.isFinishing());
    }

    /** A dose due now on the home; the user taps its "due now" heading and the alarm opens. */
    private AlarmActivity alarmOfTheDueDose() {
        home = enterBoxHome("13800000001");
        runAlarmClock();
        long due = now() + 2;
        addReminder("Aspirin", due);
        Wait.until("the dose to fall due", () -> now() > due);
        tapTips();
        Wait.until("the statistics", () -> "0/1".equals(text(R.id.today_record_progress)));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.time_list);
        Wait.until("today's reminder", () -> list.getChildCount() == 2);
        TextView heading = (TextView) list.getChildAt(0).findViewById(R.id.ding_item_title);
        assertEquals(app.getString(R.string.ding_now_time_reminder), heading.getText().toString());
        assertEquals("0", text(R.id.record_count));

        Wait.until("the reminders cached", () -> !ReminderDBController.getReminders().isEmpty());
        heading.performClick();
        Intent alarm = next();
        while (alarm.getComponent() == null) {  // a system screen (a permission or Bluetooth request) may come first
            alarm = next();
        }
        return open(alarm);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
