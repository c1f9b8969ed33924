/*
 * Checks that AlarmClockService rings for a due reminder. Each test caches reminders through the
 * home, takes the service start the home queued from Robolectric's list of started services, runs
 * it, and follows what it produces: the next started activity, or a notification with vibration.
 * The @Before registers the default alarm sound with the shadow media player for every test. The
 * cases cover the app open, the app swiped away and the service restarted from the alarm it
 * scheduled, and a second reminder falling due while the alarm screen is shown.
 */
package com.evrodor.dingbox.dingbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.home.ui.AlarmActivity;
import com.evrodor.dingbox.dingbox.reminder.ReminderScreens;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testing.Wait;

/** The phone's alarm: AlarmClockService, which the home starts, rings for a cached reminder that is due. */
public class AlarmClockTest extends ReminderScreens {

    /** The phone has an alarm sound (Robolectric's media player knows none unless told). */
    @Before
    public void alarmSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void aReminderDueWhileTheAppIsOpenShowsItsMedicinesAndTakenIsRecorded() {
        home();
        // Kept on a whole minute so that hhmm(due) matches the time the alarm screen shows.
        long due = dueFiveMinutesAgo();
        reminder(1, "Aspirin", due);
        reenterHome();
        Wait.until("the reminders cached", () -> ReminderDBController.getReminders().size() == 1);

        alarmService();
        // next() is the activity the service started; it must be AlarmActivity.
        Intent alarm = next();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        AlarmActivity screen = open(alarm);
        assertEquals(hhmm(due), ((TextView) screen.findViewById(R.id.plan_time)).getText().toString());
        // texts joins the container's texts, each followed by "|": the name, then the dose.
        assertTrue(texts(screen.findViewById(R.id.medicine_container)).contains("Aspirin|X 1|"));

        screen.findViewById(R.id.ding_take_medicine_yes).performClick();
        // Taking the dose finishes the screen, and only then is the toast read.
        Wait.until("the dose to be recorded", screen::isFinishing);
        assertEquals("打卡成功", toast());
    }

    @Test
    public void aReminderDueWhileTheAppIsClosedRingsWithANotification() {
        home();
        // Started before any reminder exists, so it has nothing to ring until it is restarted.
        ServiceController<AlarmClockService> running = alarmService();     // nothing due yet
        reminder(1, "Aspirin", dueFiveMinutesAgo());
        reenterHome();
        Wait.until("the reminders cached", () -> ReminderDBController.getReminders().size() == 1);
        homeController.pause().stop().destroy();            // the user leaves the app

        running.get().onTaskRemoved(null);                  // and swipes it away: the service asks to be restarted
        running.destroy();
        // The restart is the alarm the service scheduled; its PendingIntent's saved intent
        // restarts the service as the system would.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        Robolectric.buildService(AlarmClockService.class, intent).create().startCommand(0, 1);
        Wait.idle(200);

        // With no screen open, it rings by notification here, with the medicine in the text and
        // the phone vibrating.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Aspirin"));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aReminderFallingDueWhileTheAlarmIsOpenReplacesTheOneShown() {
        home();
        long now = System.currentTimeMillis() / 1000;
        // Worked numbers: with now at 1000000, Aspirin was due at 998215, 15 seconds before its
        // half hour ends, and Ibuprofen falls due at 1000015.
        long ending = now - 30 * 60 + 15, due = now + 15;     // Aspirin's half hour ends as Ibuprofen falls due
        reminder(1, "Aspirin", ending);
        reminder(1, "Ibuprofen", due);
        reenterHome();
        Wait.until("the reminders cached", () -> ReminderDBController.getReminders().size() == 2);
        alarmService();
        // Kept as a controller so that a later intent can be delivered to the same screen.
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, next()).setup();
        assertEquals("Aspirin|X 1|", texts(screen.get().findViewById(R.id.medicine_container)));

        // Sleeps, in milliseconds, until one second past Ibuprofen's due time.
        Wait.idle((due + 1) * 1000 - System.currentTimeMillis());     // until Ibuprofen falls due
        app.sendBroadcast(new Intent(BaseActivity.ACTION_FOREGROUND));     // the user comes back to the app
        screen.newIntent(next());                           // the alarm screen is on top: it gets the new reminder
        assertEquals(hhmm(due), ((TextView) screen.get().findViewById(R.id.plan_time)).getText().toString());
        assertEquals("Ibuprofen|X 1|", texts(screen.get().findViewById(R.id.medicine_container)));
    }

    /** Runs the AlarmClockService the home started, as Android would. */
    private ServiceController<AlarmClockService> alarmService() {
        // Started services are taken in order, and any before AlarmClockService are dropped.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!AlarmClockService.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildService(AlarmClockService.class, started).create().startCommand(0, 1);
    }

    /** A time five minutes ago, on a whole minute. */
    private static long dueFiveMinutesAgo() {
        // Milliseconds become whole minutes, go five back, then become seconds: 1000000123 ms
        // gives 16666 minutes, then 16661, then 999660 seconds.
        return (System.currentTimeMillis() / 60000 - 5) * 60;
    }
}
