package com.evrodor.dingbox.dingbox.home.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.netbase.retrofit.BaseRetrofitFactory;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.dingbox.reminder.net.ReminderApi;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;
import com.evrodor.dingbox.dingbox.service.AlarmClockService;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import okhttp3.OkHttpClient;
import testing.BoxTest;
import testing.Wait;

/**
 * What the box home's tests share: a reminder the user sets up, the first-run tips the user taps
 * (the home then loads, and its status bar binds DingSyncService), the reminder alarm service the
 * home starts, run as Android would run it, and the module's toasts.
 */
public abstract class HomeTest extends BoxTest {

    /** Now, in seconds. */
    protected static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A daily reminder of one medicine at planTime (s), added through the module's ReminderApi (POST mreminder/add). */
    protected void addReminder(String medicine, long planTime) {
        String json = String.format(Locale.ROOT, "{\"info\":{\"type\":1,\"mobileAlerts\":1,\"mboxAlerts\":1,\"vibration\":0},"
                + "\"planTimes\":[{\"planTime\":%d,\"isEnabled\":1,\"loopTime\":1}],\"medicines\":[{\"medicineId\":1000,"
                + "\"medicineName\":\"%s\",\"dosePerTime\":\"1\",\"medicineDosageType\":2,\"sourceType\":2}]}", planTime, medicine);
        ReminderNet reminder = new Gson().fromJson(json, ReminderNet.class);
        assertTrue(api(UserInfoUtil.getToken(), ReminderApi.class).addReminder(reminder).toBlocking().single().isSuccess());
    }

    /** The module's API interface as an app signed in with this box token sends it. */
    protected static <T> T api(final String token, Class<T> api) {
        return new BaseRetrofitFactory() {
            @Override
            protected OkHttpClient getClient() {
                return new OkHttpClient.Builder().addInterceptor(chain ->
                        chain.proceed(chain.request().newBuilder().header("Token", token).build())).build();
            }

            @Override
            protected String getHost() {
                return DingBoxConfig.HOST;
            }
        }.create().create(api);
    }

    /** The user taps away the home's first-run tips, which makes the home load. */
    protected void tapTips() {
        bindable(DingSyncService.class);
        Wait.until("the first-run tips", () -> shadowOf(app).getLatestPopupWindow() != null);
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
    }

    /** Runs the alarm service the home started, as Android would. */
    protected AlarmClockService runAlarmClock() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (!AlarmClockService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return Robolectric.buildService(AlarmClockService.class, intent).create().startCommand(0, 1).get();
    }

    /** Waits until the module shows a toast with this text. */
    protected static void waitToast(String text) {
        Wait.until("toast " + text, () -> {
            Toast t = ShadowToast.getLatestToast();
            return t != null && text.equals(((TextView) t.getView().findViewById(R.id.ding_toast_tips)).getText().toString());
        });
    }
}
