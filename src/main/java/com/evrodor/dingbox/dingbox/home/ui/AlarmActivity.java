/*
 * Shows a full-screen medication alarm for one reminder. launch packs the reminder and its planned
 * time into the intent. onCreate binds the views, initData reads the extras and wires both
 * buttons, and setData renders the time and one row per medicine. The "yes" button posts an intake
 * record through the authenticated API, and success triggers a home-screen refresh broadcast,
 * closes the screen and caches the record time. The "no" button just closes the screen, and any
 * destruction broadcasts a stop-alarm action. Because of single-top launching, a reminder that
 * fires while this screen is shown is re-rendered in place through onNewIntent.
 */
package com.evrodor.dingbox.dingbox.home.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.UserInfoDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.dingbox.home.net.HomeNetApi;
import com.evrodor.dingbox.dingbox.home.net.bean.ReqAddRecord;
import com.evrodor.dingbox.dingbox.home.net.bean.RespAddRecord;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

import java.text.SimpleDateFormat;
import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlarmActivity extends Activity {

    /**
     * Extra key for the reminder; initData reads it back with getSerializableExtra, so the object
     * must stay Serializable.
     */
    public static final String REMINDER_KEY = "reminderKey";
    /**
     * Extra key for the planned time as an int; initData reads it back with a default of 0.
     */
    public static final String TIME_KEY = "timeKey";

    /**
     * 吃药
     */
    private ViewGroup takeMedicineYes;

    /**
     * 不吃
     */
    private ViewGroup takeMedicineNo;

    /**
     * 时间
     */
    private TextView planTimeTv;
    /**
     * Planned time in epoch seconds, since setData multiplies it by 1000 to build a Date; a
     * missing extra gives 0, which renders the epoch in local time.
     */
    private int planTime;
    private ReminderNet reminder;

    /**
     * 药物列表
     */
    private ViewGroup medicineContainer;
    /**
     * Built on first use by getHomeNetApi and then reused for every later request.
     */
    private HomeNetApi homeNetApi;

    /**
     * NEW_TASK lets a non-activity context start this screen. CLEAR_TOP with SINGLE_TOP reuses a
     * running instance, so a second alarm goes to onNewIntent instead of stacking a new screen.
     */
    public static void launch(Context context, ReminderNet reminder, int planTime) {
        Intent intent = new Intent(context, AlarmActivity.class);
        intent.putExtra(REMINDER_KEY, reminder);
        intent.putExtra(TIME_KEY, planTime);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Lazily creates the API from an authenticated Retrofit instance; takeMedicine calls it on the
     * main thread, so there is no locking.
     */
    public HomeNetApi getHomeNetApi() {
        if (homeNetApi == null) {
            homeNetApi = new AuthRetrofitFactory(this).create().create(HomeNetApi.class);
        }
        return homeNetApi;
    }

    /**
     * Depends on the view fields found in onCreate, so it must run after them. Running again from
     * onNewIntent replaces both click listeners and re-renders from the new intent.
     */
    public void initData() {
        reminder = (ReminderNet) getIntent().getSerializableExtra(REMINDER_KEY);
        planTime = getIntent().getIntExtra(TIME_KEY, 0);
        takeMedicineYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeMedicine();
            }
        });
        takeMedicineNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The intent must carry a reminder, because setData iterates its medicines directly.
        setData(reminder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_alarm_popup_window);
        medicineContainer = (ViewGroup) findViewById(R.id.medicine_container);
        takeMedicineYes = (ViewGroup) findViewById(R.id.ding_take_medicine_yes);
        takeMedicineNo = (ViewGroup) findViewById(R.id.ding_take_medicine_no);
        planTimeTv = (TextView) findViewById(R.id.plan_time);


        // Runs last, after every view field is assigned.
        initData();
    }

    /**
     * A reminder that fires while this screen is on top arrives here (single top) and replaces the
     * one shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
    }

    @Override
    protected void onDestroy() {
        // Runs on every way out (yes, no, back, or the system closing the screen), so the
        // stop-alarm broadcast always goes out once the alarm screen is gone.
        super.onDestroy();
        sendBroadcast(new Intent("com.evrodor.dingbox.dingbox.service.AlarmClockService_StopAlarm"));
    }

    public void setData(ReminderNet reminder) {
        // Formats in the device's default time zone. For example, planTime 3600 is 01:00 UTC,
        // which shows as "01:00" on a UTC device and as "09:00" at UTC+8.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        planTimeTv.setText(sdf.format(new Date(planTime * 1000L)));
        // Clears the rows first, so a re-render from onNewIntent replaces the old list instead of
        // appending to it.
        medicineContainer.removeAllViews();
        for (MedicineBeanForAll medicine : reminder.getMedicines()) {
            View child = View.inflate(this, R.layout.ding_item_alarm_medicine, null);
            ImageView medicineTypeIv = (ImageView) child.findViewById(R.id.medicine_type);
            // Capsule is tested before pill, and anything matching neither gets the default icon.
            if (medicine.isTypeCapsule()) {
                medicineTypeIv.setImageResource(R.drawable.ding_medicine_icon_capsule);
            } else if (medicine.isTypePill()) {
                medicineTypeIv.setImageResource(R.drawable.ding_medicine_icon_pill);
            } else {
                medicineTypeIv.setImageResource(R.drawable.ding_medicine_icon_default);
            }
            TextView medicineNameTv = (TextView) child.findViewById(R.id.medicine_name);
            TextView medicineDoseTv = (TextView) child.findViewById(R.id.medicine_dose);
            medicineNameTv.setText(medicine.getMedicineName());
            // The dose is shown as "X " followed by the per-time dose value.
            medicineDoseTv.setText("X " + medicine.getDosePerTime());
            medicineContainer.addView(child);
        }
    }


    /**
     * The request runs on the IO scheduler and its result is delivered on the main thread, so the
     * callback may touch views and call finish.
     */
    public void takeMedicine() {
        ReqAddRecord reqAddRecord = new ReqAddRecord();
        getHomeNetApi().addRecord(reqAddRecord).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<RespAddRecord>>() {
                    @Override
                    public void onNext(BaseResponse<RespAddRecord> response) {
                        // On success the steps run in order: broadcast a home refresh, close the
                        // screen (which also triggers the stop-alarm broadcast), show the success
                        // toast, and store the current time in seconds. On failure only a toast is
                        // shown and the screen stays open for another try.
                        if (response.isSuccess()) {
                            sendBroadcast(new Intent("com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh_JUSTUI"));
                            finish();
                            DingToast.show("打卡成功");
                            UserInfoDBController.getInstance(AlarmActivity.this).cacheAddRecordTime((int) (System.currentTimeMillis() / 1000L));
                        } else {
                            DingToast.show("打卡失败");
                        }
                    }

                    // Left empty, so nothing extra happens after the request ends either way.
                    @Override
                    public void onFinally() {

                    }
                });
    }


}
