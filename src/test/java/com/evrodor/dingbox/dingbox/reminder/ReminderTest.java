/*
 * Drives the reminder screens through their views, on top of ReminderScreens. Each test reaches
 * ReminderActivity from the home, either by the add entry or by a time in the reminder list. It
 * then works the fragments, wheels and dialogs, saves, and reads the one reminder back from
 * ReminderDBController to check what was kept. The home field carries the HomeActivity that saved
 * hands to save, so any test that saves must set it first, as newReminderWith does. Clicks that
 * open a fragment or dialog are followed by a short Wait.idle before the new views are looked up,
 * and press feeds the dose keyboard touch events at a key's centre.
 */
package com.evrodor.dingbox.dingbox.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;
import com.evrodor.dingbox.dingbox.reminder.ui.AddOrEditReminderFragment;
import com.evrodor.dingbox.dingbox.reminder.ui.CustomDrugNumFragment;
import com.evrodor.dingbox.dingbox.reminder.ui.MedicineDetailsFragment;
import com.evrodor.dingbox.dingbox.reminder.ui.ReminderActivity;

import org.junit.Test;

import java.util.List;

import testing.Wait;

/** Reminders from the box home: the list, adding, editing and deleting one, its types and medicines. */
public class ReminderTest extends ReminderScreens {

    private static final int OK_KEY = -3;       // the dose keyboard's OK (ding_number.xml)

    /**
     * Set by the tests and by newReminderWith, and read later by saved and by the Wait.until
     * lambdas, so it must hold the home now shown; tests that re-enter the home store
     * reenterHome's result here.
     */
    private HomeActivity home;

    // ---------------------------------------------------------------- the jobs

    @Test
    public void aReminderAddedFromTheHomeIsSavedOnTheServerAndCached() {
        home = home();
        ReminderActivity ra = openAdd(home);
        searchAndPick(ra, "asp", "Aspirin");
        // The details page is the fragment shown after picking from the search; its dose dialog is
        // found through it below.
        MedicineDetailsFragment details = (MedicineDetailsFragment) shown(ra);
        ra.findViewById(R.id.medicine_dose_container).performClick();
        Wait.idle(100);
        DialogFragment dose = dialogOf(details);
        // One step along the dose wheel, then submit, gives what the next assert reads as X 2 and
        // what is saved as "2".
        drag(dose.getDialog().findViewById(R.id.wheel_view), 1);
        dose.getDialog().findViewById(R.id.btnSubmit).performClick();
        assertEquals("X 2", ((TextView) ra.findViewById(R.id.medicine_dose)).getText().toString());
        // right confirms the medicine and returns to AddOrEditReminderFragment, which now lists
        // Aspirin.
        ra.findViewById(R.id.right).performClick();
        Wait.idle(100);
        assertTrue(shown(ra) instanceof AddOrEditReminderFragment);
        assertTrue(texts(ra.findViewById(R.id.medicine_container)).contains("Aspirin"));

        ReminderNet r = saved(ra);
        assertTrue(r.getInfo().getMreminderId() >= 1000);
        assertTrue(r.getInfo().isEveryType());
        assertEquals("Aspirin", r.getMedicines().get(0).getMedicineName());
        assertEquals("2", r.getMedicines().get(0).getDosePerTime());
        // planTime is in epoch seconds, hence the comparison below with milliseconds divided by
        // 1000; no time was picked, so the saved one is 08:00.
        assertEquals("08:00", hhmm(r.getPlanTimes().get(0).planTime));
        assertTrue(r.getPlanTimes().get(0).planTime > System.currentTimeMillis() / 1000 - 60);   // today if not yet past, else tomorrow
        // home is the field, so the lambda reads the activity this test opened.
        Wait.until("the home with today's reminder", () -> texts(home.findViewById(R.id.time_list)).contains("Aspirin"));
    }

    @Test
    public void theReminderListOpensAReminderForEditing() {
        home();
        // The reminder is made after the home was first entered, so the home is re-entered to list
        // it before its 08:00 row is opened.
        int id = reminder(1, "Aspirin", today(8, 0));
        ReminderActivity ra = openFromList(reenterHome(), "08:00");
        // Opened from the list, the page is the edit page: edit title, a visible delete button,
        // and the cached id is still the one reminder returned.
        assertEquals(ra.getString(R.string.ding_edit_reminder_title), ((TextView) ra.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, ra.findViewById(R.id.reminder_del).getVisibility());
        assertTrue(texts(ra.findViewById(R.id.medicine_container)).contains("Aspirin"));
        assertEquals(id, ReminderDBController.getReminders().get(0).getInfo().getMreminderId());
    }

    @Test
    public void anEditedReminderIsUpdatedWithItsNewTime() {
        home();
        int id = reminder(1, "Aspirin", today(8, 0));
        home = reenterHome();
        ReminderActivity ra = openFromList(home, "08:00");
        // The hour wheel moved one step later turns 08:00 into 09:00, saved under the same id, so
        // editing updates the reminder rather than adding one.
        drag(ra.findViewById(R.id.time_picker_hour), 1);
        ReminderNet r = saved(ra);
        assertEquals(id, r.getInfo().getMreminderId());
        assertEquals("09:00", hhmm(r.getPlanTimes().get(0).planTime));
    }

    @Test
    public void aDeletedReminderLeavesTheServerAndTheCache() {
        home();
        reminder(1, "Aspirin", today(8, 0));
        home = reenterHome();
        ReminderActivity ra = openFromList(home, "08:00");
        ra.findViewById(R.id.reminder_del).performClick();
        Wait.idle(100);
        // The delete confirmation is a dialog of the shown fragment; confirming it removes the
        // reminder before backToHome.
        dialogOf(shown(ra)).getDialog().findViewById(R.id.confirm_btn).performClick();
        backToHome(home);
        assertTrue(ReminderDBController.getReminders().isEmpty());
        // With no reminders left, the home shows its empty page.
        Wait.until("the home without reminders", () -> home.findViewById(R.id.no_record_no_reminder_page).getVisibility() == View.VISIBLE);
    }

    // ---------------------------------------------------------------- types and times

    @Test
    public void everyNDaysKeepsTheIntervalPicked() {
        ReminderActivity ra = newReminderWith("Aspirin");
        chooseType(ra, R.id.interval_type_container);
        ra.findViewById(R.id.interval_day_num).performClick();
        Wait.idle(100);
        DialogFragment days = dialogOf(shown(ra));
        // Two steps along the days wheel: the label then shows 3, and the saved loopTime is 4, one
        // more than the label's number.
        drag(days.getDialog().findViewById(R.id.wheel_view), 2);
        days.getDialog().findViewById(R.id.btnSubmit).performClick();
        assertEquals("每隔3天", ((TextView) ra.findViewById(R.id.interval_day_num)).getText().toString());
        ReminderNet r = saved(ra);
        assertTrue(r.getInfo().isIntervalType());
        // The interval type keeps a single plan time.
        assertEquals(1, r.getPlanTimes().size());
        assertEquals(4, r.getPlanTimes().get(0).loopTime);
    }

    @Test
    public void weekdaysKeepSevenTimesWithTheDaysSwitchedOffDisabled() {
        ReminderActivity ra = newReminderWith("Aspirin");
        chooseType(ra, R.id.custom_type_container);
        // Monday's switch is turned off first, so only Tuesday's tap opens a dialog, and dialogOf
        // finds that one.
        ra.findViewById(R.id.reminder_monday_switch).performClick();
        ra.findViewById(R.id.reminder_monday_text).performClick();      // a day switched off can't be timed
        ra.findViewById(R.id.reminder_tuesday_text).performClick();
        Wait.idle(100);
        DialogFragment time = dialogOf(shown(ra));
        // Two steps on the hour wheel turn Tuesday's 08:00 into 10:00.
        drag(time.getDialog().findViewById(R.id.time_picker_hour), 2);
        time.getDialog().findViewById(R.id.btnSubmit).performClick();
        assertEquals("10:00", ((TextView) ra.findViewById(R.id.reminder_tuesday_text)).getText().toString());
        ReminderNet r = saved(ra);
        assertTrue(r.getInfo().isCustomType());
        // The weekday type saves seven plan times, one per day with Monday at index 0: Monday kept
        // but disabled, Tuesday at 10:00, Wednesday still at the default 08:00.
        assertEquals(7, r.getPlanTimes().size());
        assertEquals(0, r.getPlanTimes().get(0).isEnabled);
        assertEquals("10:00", hhmm(r.getPlanTimes().get(1).planTime));
        assertEquals("08:00", hhmm(r.getPlanTimes().get(2).planTime));
        // Indexes 1 to 6 are enabled and each repeats every 7 days.
        for (int i = 1; i < 7; i++) {
            assertEquals(1, r.getPlanTimes().get(i).isEnabled);
            assertEquals(7, r.getPlanTimes().get(i).loopTime);
        }
    }

    @Test
    public void theAlertSwitchesAreSavedWithTheReminder() {
        ReminderActivity ra = newReminderWith("Aspirin");
        // reminder_setting opens the alert settings; back returns to the reminder page before it
        // is saved.
        ra.findViewById(R.id.reminder_setting).performClick();
        Wait.idle(100);
        ra.findViewById(R.id.phone_reminder_switch).performClick();
        ra.findViewById(R.id.phone_vibrate_switch).performClick();
        ra.findViewById(R.id.back).performClick();
        Wait.idle(100);
        ReminderNet r = saved(ra);
        // After one tap on each phone switch, the saved phone alerts end at 0 and vibration at 1,
        // while the box alerts, left alone, stay at 1.
        assertEquals(0, r.getInfo().getMobileAlerts());
        assertEquals(1, r.getInfo().getMboxAlerts());
        assertEquals(1, r.getInfo().getVibration());
    }

    // ---------------------------------------------------------------- medicines

    @Test
    public void theHistoryListsUsedMedicinesAndTheSearchLoadsMorePages() {
        home();
        reminder(1, "Aspirin", today(8, 0));
        // Sixteen catalog matches, Zinc 01 to Zinc 16, one more than the first page of 15.
        for (int i = 1; i <= 16; i++) {
            server.addCatalogMedicine(String.format("Zinc %02d", i), "Mineral Pharma");
        }
        // Aspirin was used by the earlier reminder, so it is in the history shown before anything
        // is typed.
        ReminderActivity ra = openAdd(reenterHome());
        ra.findViewById(R.id.add_medicine).performClick();
        Wait.until("the history", () -> ra.findViewById(R.id.history_list_container).getVisibility() == View.VISIBLE);
        assertTrue(texts(ra.findViewById(R.id.history_list)).contains("Aspirin"));

        ((EditText) ra.findViewById(R.id.ding_search_et)).setText("zinc");
        RecyclerView list = (RecyclerView) ra.findViewById(R.id.search_list);
        // 15 results plus the load-more row at the end make 16 items.
        Wait.until("the first page", () -> list.getAdapter().getItemCount() == 15 + 1);
        // Scrolling to position 15, the load-more row, lays it out so findViewById can reach its
        // text.
        list.scrollToPosition(15);
        Wait.idle(100);
        TextView more = (TextView) list.findViewById(R.id.load_more_text);
        assertEquals(ra.getString(R.string.ding_load_more_normal), more.getText().toString());
        ((View) more.getParent()).performClick();
        // The second page adds the last result, so 16 plus the row makes 17, and the row's text
        // switches to the no-more string.
        Wait.until("the second page", () -> list.getAdapter().getItemCount() == 16 + 1);
        assertEquals(ra.getString(R.string.ding_load_more_nomore), more.getText().toString());
    }

    @Test
    public void aCustomMedicineIsAddedWithADoseTypedOnTheKeyboard() {
        home = home();
        ReminderActivity ra = openAdd(home);
        ra.findViewById(R.id.add_medicine).performClick();
        Wait.idle(100);
        ((EditText) ra.findViewById(R.id.ding_search_et)).setText("Herbal tea");
        // confirm takes the typed text as the medicine's name and opens its details page.
        ra.findViewById(R.id.confirm).performClick();
        Wait.until("the details page", () -> shown(ra) instanceof MedicineDetailsFragment);
        MedicineDetailsFragment details = (MedicineDetailsFragment) shown(ra);
        assertEquals("Herbal tea", ((TextView) ra.findViewById(R.id.medicine_name)).getText().toString());
        ra.findViewById(R.id.medicine_dose_container).performClick();
        Wait.idle(100);
        // The dose dialog's custom entry opens CustomDrugNumFragment with its own keyboard.
        dialogOf(details).getDialog().findViewById(R.id.med_num_custom_layout).performClick();
        Wait.idle(100);
        assertTrue(shown(ra) instanceof CustomDrugNumFragment);
        KeyboardView keyboard = (KeyboardView) ra.findViewById(R.id.keyboard_view);
        EditText typed = (EditText) ra.findViewById(R.id.custom_data);
        // A dose of 0 is refused with a toast and the page stays; delete then clears the 0 before
        // 1/2 is typed.
        press(keyboard, '0');
        press(keyboard, OK_KEY);
        assertEquals("药量不能为0", toast());
        assertTrue(shown(ra) instanceof CustomDrugNumFragment);
        press(keyboard, Keyboard.KEYCODE_DELETE);
        press(keyboard, '1');
        press(keyboard, '/');
        press(keyboard, '2');
        assertEquals("1/2", typed.getText().toString());
        // OK with 1/2 closes the keyboard page, and the details show X 1/2, saved as "1/2".
        press(keyboard, OK_KEY);
        Wait.idle(100);
        assertEquals("X 1/2", ((TextView) ra.findViewById(R.id.medicine_dose)).getText().toString());
        ra.findViewById(R.id.right).performClick();
        ReminderNet r = saved(ra);
        assertEquals("Herbal tea", r.getMedicines().get(0).getMedicineName());
        assertEquals("1/2", r.getMedicines().get(0).getDosePerTime());
        // The typed medicine still gets a medicine id of at least 1000 with the save.
        assertTrue(r.getMedicines().get(0).getMedicineId() >= 1000);
    }

    // ---------------------------------------------------------------- empty and invalid input

    @Test
    public void noMedicineOrATimeTakenByAnotherReminderIsNotSaved() {
        home();
        reminder(1, "Aspirin", today(8, 0));
        ReminderActivity ra = openAdd(reenterHome());
        // Saving with no medicine is refused with a toast.
        ra.findViewById(R.id.right).performClick();
        assertEquals("药品不能为空", toast());

        searchAndPick(ra, "met", "Metformin");
        ra.findViewById(R.id.right).performClick();
        Wait.idle(100);
        drag(ra.findViewById(R.id.time_picker_hour), -1);                // 09:00, an hour after the other, to 08:00
        ra.findViewById(R.id.right).performClick();
        // The clash is refused: half a second later the page is still the reminder page and only
        // the first reminder is cached.
        assertEquals("与已有服药提醒时间冲突", toast());
        Wait.idle(500);
        assertTrue(shown(ra) instanceof AddOrEditReminderFragment);
        assertEquals(1, ReminderDBController.getReminders().size());
    }

    @Test
    public void aTimeJustAfterMidnightClashesWithOneJustBefore() {
        home();
        reminder(1, "Aspirin", today(23, 50));
        reenterHome();
        // 00:10 is twenty minutes after 23:50 once the day wraps, and isTimeValid rejects it; the
        // seconds are cast to int for the call.
        assertFalse(ReminderDBController.isTimeValid((int) today(0, 10)));
    }

    // ---------------------------------------------------------------- steps

    /** A new reminder with one medicine picked from the search, back on the reminder's page. */
    private ReminderActivity newReminderWith(String medicine) {
        home = home();
        ReminderActivity ra = openAdd(home);
        // The search is the name's first three letters, so the name needs at least three
        // characters or substring throws.
        searchAndPick(ra, medicine.substring(0, 3), medicine);
        ra.findViewById(R.id.right).performClick();
        Wait.idle(100);
        return ra;
    }

    private void chooseType(ReminderActivity ra, int type) {
        // dose_type opens the type page; type is the id of the chosen type's row on it.
        ra.findViewById(R.id.dose_type).performClick();
        Wait.idle(100);
        ra.findViewById(type).performClick();
        Wait.idle(200);
    }

    /** Saves the reminder's page and returns the one reminder cached. */
    private ReminderNet saved(ReminderActivity ra) {
        // save gets the home field, so the caller must have set it to the home now shown.
        save(ra, home);
        List<ReminderNet> cached = ReminderDBController.getReminders();
        // Each test that saves builds only one reminder, so any other count fails here.
        assertEquals(1, cached.size());
        return cached.get(0);
    }

    /** Taps a key of the dose keyboard. */
    private static void press(KeyboardView keyboard, int code) {
        // Keys are matched on their first code; a char such as '0' matches by its char value.
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                // Centre of the key in the view's coordinates: key positions lie inside the
                // padding, so the padding is added.
                float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                // A down, then an up 50 ms later at the same point, makes a tap on the key.
                keyboard.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                keyboard.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Reached only when no key has the code.
        throw new AssertionError("no key " + code);
    }
}
