package com.evrodor.dingbox.dingbox.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.reminder.ui.ReminderActivity;
import com.evrodor.dingbox.dingbox.reminder.ui.ReminderListActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import testing.BoxTest;
import testing.Wait;

/**
 * The reminder screens as a user goes through them, from the box home. DingSyncService, which the
 * home's status bar starts and binds, runs as Android would run it: created once, then bound.
 */
public abstract class ReminderScreens extends BoxTest {

    protected ActivityController<HomeActivity> homeController;

    /** The box home of a new user (each test has its own server), past the first-run tips. */
    protected HomeActivity home() {
        bindable(DingSyncService.class);
        HomeActivity home = enterBoxHome("13800000001");
        Wait.until("the first-run tips", () -> shadowOf(app).getLatestPopupWindow() != null);
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
        Wait.idle(1000);
        return home;
    }

    /** The user leaves the box module and the host hands over again: a fresh home. */
    protected HomeActivity reenterHome() {
        DingManager.getInstance(app).startDingBox(String.valueOf(userId));
        openNext();
        homeController = Robolectric.buildActivity(HomeActivity.class, next()).setup();
        Wait.idle(1000);
        return homeController.get();
    }

    /** A reminder the user set up (on this or another phone) an hour before its first time. */
    protected int reminder(int type, String medicine, long... planTimes) {
        StringBuilder times = new StringBuilder();
        int loop = type == 3 ? 7 : 1;
        for (long t : planTimes) {
            times.append(times.length() == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"planTime\":%d,\"isEnabled\":1,\"loopTime\":%d}", t, loop));
        }
        String json = String.format(Locale.ROOT, "{\"info\":{\"type\":%d,\"mobileAlerts\":1,\"mboxAlerts\":1,\"vibration\":0},"
                + "\"planTimes\":[%s],\"medicines\":[{\"medicineId\":1000,\"medicineName\":\"%s\",\"dosePerTime\":\"1\","
                + "\"medicineDosageType\":2,\"sourceType\":2}]}", type, times, medicine);
        return server.addReminder(userId, planTimes[0] - 3600, json);
    }

    /** Today at hh:mm, in seconds. */
    protected static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    protected static String hhmm(long seconds) {
        return new SimpleDateFormat("HH:mm").format(seconds * 1000);
    }

    /** The page on top in the reminder screen. */
    protected static Fragment shown(ReminderActivity ra) {
        return ra.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the add screen from the home: the empty page's button, or the one under today's reminders. */
    protected ReminderActivity openAdd(HomeActivity home) {
        View empty = home.findViewById(R.id.no_record_no_reminder_page);
        RecyclerView today = (RecyclerView) home.findViewById(R.id.time_list);
        Wait.until("the home's data", () -> empty.getVisibility() == View.VISIBLE || today.getAdapter().getItemCount() > 1);
        View add = empty.getVisibility() == View.VISIBLE ? empty : row(today, home.getString(R.string.ding_home_add_reminder));
        add.findViewById(R.id.add_reminder).performClick();
        return openNext();
    }

    /** Home -> "edit reminders" under today's reminders -> the list -> the reminder at that time. */
    protected ReminderActivity openFromList(HomeActivity home, String time) {
        RecyclerView today = (RecyclerView) home.findViewById(R.id.time_list);
        Wait.until("today's reminders", () -> today.getAdapter().getItemCount() > 1);
        row(today, home.getString(R.string.ding_home_modify_reminder)).findViewById(R.id.modify_reminder).performClick();
        ReminderListActivity list = openNext();
        RecyclerView all = (RecyclerView) list.findViewById(R.id.reminder_list);
        Wait.until("the reminder list", () -> all.getAdapter().getItemCount() > 0);
        row(all, time).findViewById(R.id.ding_item_time_container).performClick();
        return openNext();
    }

    /** On the reminder's page: picks a medicine found by a search; its details page opens. */
    protected void searchAndPick(ReminderActivity ra, String keyword, String name) {
        ra.findViewById(R.id.add_medicine).performClick();
        Wait.idle(100);
        ((EditText) ra.findViewById(R.id.ding_search_et)).setText(keyword);
        RecyclerView list = (RecyclerView) ra.findViewById(R.id.search_list);
        Wait.until("the search results", () -> ra.findViewById(R.id.search_container).getVisibility() == View.VISIBLE);
        row(list, name).performClick();
        Wait.idle(100);
    }

    /** Saves the reminder's page (add or edit) and follows the way back to the home. */
    protected void save(ReminderActivity ra, HomeActivity home) {
        Wait.idle(100);
        ra.findViewById(R.id.right).performClick();
        backToHome(home);
    }

    /** Delivers the home's relaunch (CLEAR_TOP | SINGLE_TOP) to the home below, as Android does. */
    protected void backToHome(HomeActivity home) {
        Intent intent = next();
        while (intent.getComponent() == null) {     // the permission requests the screens make on the way
            intent = next();
        }
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(home, intent);
        Wait.idle(1000);
    }

    /** The list row that shows the given text. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The texts a view shows, joined. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The dialog a page of the reminder flow shows. */
    protected static DialogFragment dialogOf(Fragment f) {
        for (Fragment c : f.getChildFragmentManager().getFragments()) {
            if (c instanceof DialogFragment && ((DialogFragment) c).getDialog() != null && ((DialogFragment) c).getDialog().isShowing()) {
                return (DialogFragment) c;
            }
        }
        throw new AssertionError("no dialog shown by " + f);
    }

    /** Drags a wheel up by the given number of items (down when negative), as a finger would. */
    protected static void drag(View wheel, int items) {
        float step = wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 10, y - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, y - items * step, 0));
    }

    /** The text of the last toast shown. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.ding_toast_tips)).getText().toString();
    }
}
