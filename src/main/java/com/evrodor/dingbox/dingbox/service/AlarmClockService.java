/*
 * Runs in the background and raises medicine reminders from the stored reminder list. A
 * TimeReceiver registered in onCreate handles three broadcasts: the per-minute time tick, a
 * foreground broadcast and STOP_ALARM. On every fifth minute it asks isTimeReminder whether any
 * reminder starts or ends at that moment. On a foreground broadcast it asks isTimeInReminder
 * whether one is inside its 30-minute window. Both checks store the matched plan time in
 * planTimeNum, and the receiver reads it right afterwards for pushReminder, so the check must run
 * before the push. pushReminder either notifies with vibration and ringtone, which actionStop ends
 * after 10 seconds, or opens AlarmActivity.
 */
package com.evrodor.dingbox.dingbox.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.Nullable;

import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.base.database.dingboxdb.UserInfoDBController;
import com.evrodor.dingbox.dingbox.home.ui.AlarmActivity;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;
import com.evrodor.dingbox.util.dingbox.DingCareUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Description: 服务，用于显示服药提醒
 */

public class AlarmClockService extends Service {

    private static final String TAG = "AlarmClockService";

    /**
     * Broadcast action that TimeReceiver answers by stopping the ringtone and vibration at once.
     */
    public static final String STOP_ALARM = "com.evrodor.dingbox.dingbox.service.AlarmClockService_StopAlarm";
    /**
     * Return codes of isTimeReminder: START_TIME at the exact start second of an occurrence and
     * END_TIME 1800 seconds after it; NOT_TIME equals the -1 returned when neither holds.
     */
    public static final int START_TIME = 1;
    public static final int END_TIME = 2;
    public static final int NOT_TIME = -1;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private TimeReceiver receiver;
    private Ringtone ringTone;
    private Vibrator vibrator;
    private Handler mainHandler;
    /**
     * Stops both ringtone and vibration; vibrator posts it with a 10-second delay after an alert,
     * and stopAlarm posts it at once.
     */
    private Runnable actionStop;
    /**
     * Plan time of the reminder last matched by isTimeInReminder, or by isTimeReminder at its
     * start; END_TIME leaves it unchanged.
     */
    int planTimeNum;

    /**
     * Notification id shared by this service and GrayInnerService in their startForeground calls.
     */
    public static final int GRAY_SERVICE_ID = -1212;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this instance through MyBinder.getService.
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 注册广播，默认 1min 更新一次, 这里以最简单的形式实现服药提醒
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("com.evrodor.dingbox.base.uibase.activity.BaseActivity_foreground");// 盒子主页面到前台
        intentFilter.addAction(STOP_ALARM);
        receiver = new TimeReceiver();
        registerReceiver(receiver, intentFilter);

        vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        ringTone = RingtoneManager.getRingtone(getApplicationContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

        // 10s 后停止服药提醒
        actionStop = new Runnable() {
            @Override
            public void run() {
                ringTone.stop();
                vibrator.cancel();
            }
        };
        mainHandler = new Handler();

        // Sends the foreground action to the receiver registered just above, so a reminder already
        // inside its 30-minute window is pushed as soon as the service starts instead of waiting
        // for a five-minute tick.
        sendBroadcast(new Intent("com.evrodor.dingbox.base.uibase.activity.BaseActivity_foreground"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiver != null) unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both branches put the service in the foreground under GRAY_SERVICE_ID; on API 18 and
        // later GrayInnerService is started first, posts the same id, then removes its own
        // foreground notification and stops.
        if (Build.VERSION.SDK_INT < 18) {//开启前台进程 优先级为0
            startForeground(GRAY_SERVICE_ID, new Notification());
        } else {
            //启动内部Service,使用同样的notificationId
            Intent innerIntent = new Intent(this, GrayInnerService.class);
            startService(innerIntent);
            startForeground(GRAY_SERVICE_ID, new Notification());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starting a service that is already running only delivers another onStartCommand, which
     * repeats the foreground setup.
     */
    public static void startServiceAlarmClock(Context mContext) {
        Intent intent = new Intent(mContext, AlarmClockService.class);
        mContext.startService(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //Restart the service once it has been killed android
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // Schedules a one-shot start of this service 5 seconds after the task is removed;
        // ELAPSED_REALTIME does not wake a sleeping device, so the start may wait until it wakes.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * When the ringtone is still playing, only the pending stop is pushed back to 10 seconds from
     * now. Otherwise vibration starts, the ringtone plays unless vibratorAletsOnly is true, and a
     * stop follows after 10 seconds. Only the ringtone state is checked, so a vibration-only alert
     * starts a new vibration on every call.
     */
    private void vibrator(boolean vibratorAletsOnly) {
        if (ringTone.isPlaying()) {
            mainHandler.removeCallbacks(actionStop);
            mainHandler.postDelayed(actionStop, 10 * 1000);
        } else {
            // Times alternate off and on in milliseconds, starting with a 500 ms delay; repeat
            // index 1 loops from the first 200 ms pulse until actionStop cancels it.
            vibrator.vibrate(new long[]{500, 200, 500, 200}, 1);// 设置震动
            if (!vibratorAletsOnly) {
                ringTone.play();
            }

            mainHandler.postDelayed(actionStop, 10 * 1000);
        }
    }

    /**
     * 服药提醒; 是否需要服药
     *
     * @param reminderNet   包含用药信息的结构体
     * @param adjustTime the adjustTime is used to adjust the current time
     */
    public boolean isTimeInReminder(ReminderNet reminderNet, long time, int adjustTime) {

        // Returns true when the current second lies 0 to 1800 seconds (inclusive) after an
        // occurrence later than adjustTime. Occurrences repeat every loopTime days from planTime,
        // all in seconds. Every-day and interval reminders use only the first plan time. Custom
        // reminders need exactly seven entries, and each enabled one is checked in order, the
        // first hit winning. Any other reminder type returns false.
        boolean isInReminders = false;// 没有
        int curTime = (int) (time / 1000);

        // 非每天或间隔提醒
        if (!reminderNet.getInfo().isEveryType() && !reminderNet.getInfo().isIntervalType()) {
            // 自定义服药提醒; 星期一至星期日
            if (reminderNet.getInfo().isCustomType()) {
                int loopCount = 7; // 1 ~ 7
                if (reminderNet.getPlanTimes().size() == loopCount) {
                    for (int i = 0; i < loopCount; i++) {
                        ReminderNet.PlanTime planTime = reminderNet.getPlanTimes().get(i);
                        if (planTime.isEnabled != 0) {

                            // Example with loopTime 1: planTime P and curTime P + 2*86400 + 600
                            // give day 600 and def 172800, so the occurrence at P + 172800 began
                            // ten minutes ago and is in the window. Before P the remainder is
                            // negative, and the day >= 0 test rejects it.
                            int time2Reminder = curTime - planTime.planTime;
                            int day = (time2Reminder
                                    % (86400 * planTime.loopTime));
                            int def = (time2Reminder
                                    / (86400 * planTime.loopTime))
                                    * (86400 * planTime.loopTime);
                            // Start second of the current occurrence; comparing it with adjustTime
                            // skips occurrences at or before that time.
                            int loopTime = def + planTime.planTime;
                            if ((loopTime > adjustTime) && (day >= 0) && (day <= 30 * 60)) {
                                planTimeNum = planTime.planTime;
                                return true;
                            }
                        }
                    }
                }
            }
        } else { // 每天或间隔
            // Every-day and interval reminders must have at least one plan time.
            ReminderNet.PlanTime planTime = reminderNet.getPlanTimes().get(0);

            int time2Reminder = curTime - planTime.planTime;
            int day = (time2Reminder % (86400 * planTime.loopTime));
            int def = (time2Reminder / (86400 * planTime.loopTime))
                    * (86400 * planTime.loopTime);
            int loopTime = def + planTime.planTime;
            if (loopTime <= adjustTime) {
                return isInReminders;
            }
            if ((day >= 0) && (day <= 30 * 60)) {
                planTimeNum = planTime.planTime;
                return true;
            }
        }
        return isInReminders;
    }

    /**
     * 服药提醒
     *
     * @param reminderNet   包含用药信息的结构体
     * @param adjustTime the adjustTime is used to adjust the current time
     */
    public int isTimeReminder(ReminderNet reminderNet, long time, int adjustTime) {
        // Matches only two exact seconds of an occurrence. A remainder of 0 records planTimeNum
        // and returns START_TIME, a remainder of 1800 returns END_TIME, and anything else returns
        // -1. Occurrences at or before adjustTime give -1. Custom reminders stop at the first
        // enabled entry that hits either edge.
        int isInReminders = -1; // 没有
        int curTime = (int) (time / 1000);

        // 非每天或间隔提醒
        if (!reminderNet.getInfo().isEveryType() && !reminderNet.getInfo().isIntervalType()) {
            // 自定义服药提醒; 星期一至星期日
            if (reminderNet.getInfo().isCustomType()) {
                int loopCount = 7; // 1~7
                if (reminderNet.getPlanTimes().size() == loopCount) {
                    for (int i = 0; i < loopCount; i++) {
                        ReminderNet.PlanTime planTime = reminderNet.getPlanTimes().get(i);
                        if (planTime.isEnabled != 0) {
                            int time2Reminder = curTime - planTime.planTime;
                            int day = (time2Reminder % (planTime.loopTime * 86400));
                            int def = (time2Reminder / (planTime.loopTime * 86400))
                                    * (planTime.loopTime * 86400);
                            int loopTime = def + planTime.planTime;
                            if (loopTime > adjustTime) {
                                // Example: planTime P, loopTime 1, curTime P + 86400 gives day 0
                                // and START_TIME, while curTime P + 86400 + 1800 gives day 1800
                                // and END_TIME. curTime keeps whole seconds of the clock, so these
                                // match only when the check runs in that exact second.
                                if (day == 0) {
                                    planTimeNum = planTime.planTime;
                                    return START_TIME;
                                }
                                if (day == 30 * 60) {
                                    return END_TIME;
                                }
                            }
                        }
                    }
                }
            }
        } else { // 每天或间隔
            ReminderNet.PlanTime planTime = reminderNet.getPlanTimes().get(0);
            int time2Reminder = curTime - planTime.planTime;
            int day = (time2Reminder % (planTime.loopTime * 86400));
            int def = (time2Reminder / (planTime.loopTime * 86400))
                    * (planTime.loopTime * 86400);
            int loopTime = def + planTime.planTime;
            if (loopTime <= adjustTime) {
                return isInReminders;
            }
            if (day == 0) {
                planTimeNum = planTime.planTime;
                return START_TIME;
            }
            if (day == 30 * 60) {
                return END_TIME;
            }
        }

        return isInReminders;
    }

    /**
     * 服药提醒
     *
     * @param medicineReminder  包含用药信息的结构体
     * @param pushTime   提醒时间
     */
    public void pushReminder(final ReminderNet medicineReminder, int pushTime) {
        // Reminders whose mobile alerts setting is 0 produce nothing.
        if (medicineReminder.getInfo().getMobileAlerts() == 0) {
            return;
        }

        if (!DingCareUtils.isForeground()) {

            // pushTime is in seconds and is widened to long before multiplying, so the millisecond
            // value does not overflow int.
            String time = new SimpleDateFormat("HH:mm").format(
                    new Date(pushTime * 1000L));

            // Uses the first medicine's name, so the reminder must hold at least one medicine.
            DingCareUtils.notify(getApplicationContext(), time,
                    medicineReminder.getMedicines().get(0).getMedicineName());

            boolean isQuite;
            try {
                // Vibration-only when the all-quiet setting is on or the reminder's vibration flag
                // is 1; if reading the cached person info throws, the trace is printed and no
                // sound or vibration starts.
                isQuite = PersonInfo.getCached().isAllQuiet();
                vibrator(isQuite || medicineReminder.getInfo().getVibration() == 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { // 显示服药提醒界面
            // 服药提醒界面只用于单盒子
            BoxDBController boxDBController = BoxDBController.getInstance(getApplication());
            // The alarm screen opens only when no default box record exists; otherwise an app in
            // front gets no alert here.
            BoxInfo boxInfo = boxDBController.getDefaultDBBoxData();
            // 非多盒子配置
            if (boxInfo == null) {
                AlarmActivity.launch(getApplicationContext(), medicineReminder, pushTime);
            }
        }
    }

    /**
     * Runs actionStop on the handler created in onCreate, so its thread is the one that created
     * the service.
     */
    public void stopAlarm() {
        mainHandler.post(actionStop);
    }

    private class TimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                // One clock reading feeds both the five-minute gate and the reminder checks.
                long time = System.currentTimeMillis();
                long min = time / (1000 * 60);
                if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) { // 分钟更新

                    // ACTION_TIME_TICK arrives each minute, so reminders are checked only when the
                    // minutes since the epoch are a multiple of five.
                    if (min % 5 == 0) {// 5分钟提醒一次
                        List<ReminderNet> medicineReminders = ReminderDBController
                                .getReminders();
                        UserInfoDBController userInfoDBController = UserInfoDBController
                                .getInstance(getApplicationContext());
                        int adjustTime = userInfoDBController.getAddRecordTime();

                        // Only the first reminder that starts or ends now is handled; the break
                        // leaves any other reminder due in the same second for no later tick.
                        for (ReminderNet medicineReminder : medicineReminders) {
                            int findTime = isTimeReminder(medicineReminder, time, adjustTime);
                            if (findTime == START_TIME) { // 开始提醒
                                // planTimeNum was just set by isTimeReminder for this reminder.
                                pushReminder(medicineReminder, planTimeNum);
                                sendBroadcast(new Intent("com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh"));
                                break;
                            }
                            // An ending window only asks the home screen to refresh; nothing is
                            // pushed.
                            if (findTime == END_TIME) {
                                sendBroadcast(new Intent("com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh"));
                                break;
                            }
                        }
                    }
                } else if ("com.evrodor.dingbox.base.uibase.activity.BaseActivity_foreground".equals(intent.getAction())) { // 到前台

                    List<ReminderNet> medicineReminders = ReminderDBController
                            .getReminders();
                    UserInfoDBController userInfoDBController = UserInfoDBController
                            .getInstance(getApplicationContext());
                    int adjustTime = userInfoDBController.getAddRecordTime();

                    // Pushes only the first reminder whose 30-minute window holds the current
                    // time.
                    for (ReminderNet medicineReminder : medicineReminders) {
                        if (isTimeInReminder(medicineReminder, time, adjustTime)) {
                            pushReminder(medicineReminder, planTimeNum);
                            break;
                        }
                    }
                } else if (STOP_ALARM.equals(intent.getAction())) { // 停止提醒操作
                    stopAlarm();
                }
            }
        }
    }

    /**
     * Returned by onBind so a bound client can call methods such as stopAlarm directly.
     */
    public class MyBinder extends Binder {

        public AlarmClockService getService() {
            return AlarmClockService.this;
        }
    }

    /**
     * 给 kill 掉后台进程设计的
     */
    public static class GrayInnerService extends Service {

        /**
         * Enters the foreground with the outer service's notification id, removes that
         * notification with stopForeground(true) and stops itself within one start.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
