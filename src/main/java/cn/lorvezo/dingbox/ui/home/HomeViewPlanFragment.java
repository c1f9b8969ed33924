/*
 * Home screen that shows the medication plan for the stored pill box. A 20-second timer calls
 * refreshPlan. Each refresh reads the box's recent records, groups them by dose time into TimeDrug
 * slots, and may drop the first slot when its dose is already recorded. It then picks a countdown
 * or warning state from where "now" falls around that slot, and lists the next three slots. Dose
 * times are "yyyy-MM-dd HH:mm" strings, so sorting them as text also sorts them in time order. The
 * timer starts in initData and stops on onDestroyView, when box info is missing, or when no slots
 * remain; that last case also clears the plan and record tables.
 */
package cn.lorvezo.dingbox.ui.home;

import android.content.ComponentName;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvezo.boxble.utils.BLETools;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.common.baseWidget.SwipeRefreshLayout;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedRecord;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.db.RecordDBController;
import cn.lorvezo.dingbox.processer.SyncRecordProcesser;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.plan.DrugPlanActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * 用药界面
 */
public class HomeViewPlanFragment extends BaseFragment implements BoxHomeActivity.StatusCallBack {
    /**
     * Drawable for the time circle in every state except the overdue state (3), which uses
     * redCircleBg.
     */
    private static final int blueCircleBg = R.drawable.ding_home_timecircle_blue_bg;
    private static final int redCircleBg = R.drawable.ding_home_timecircle_red_bg;
    SwipeRefreshLayout refreshLayout;
    private TextView titleView, nextView;
    private ImageView backView, alertImage, warningIcon,
            statusIcon, statusButton;
    private RelativeLayout container;
    private LinearLayout timeMedLayout, warningLayout, nextMedsLayout;
    private TextView tipsText, hourText, minsText, hourTag, minsTag, warningText,
            statusTips, statusSubTips;
    /**
     * Handle of the timer started by startRefresh; stopRefresh unsubscribes it.
     */
    private Subscription refreshSubscription;
    private CardView statusCard;

    public static HomeViewPlanFragment newInstance() {
        return new HomeViewPlanFragment();
    }

    /**
     * Splits the time left until the first slot into hours and minutes. The millisecond difference
     * becomes a float number of minutes, is cut to an int, then split with /60 and %60. For
     * example, 95.4 minutes becomes 95, giving {1, 35}. A past slot gives zero or negative parts,
     * and an empty list gives {0, 0}.
     */
    private int[] getRemainingHourMin(List<TimeDrug> drugs) {
        //小时 -- 分钟
        int[] timeRemaining = {0, 0};
        if (!drugs.isEmpty()) {
            long start = parseTime(drugs.get(0).getDrugTime());
            timeRemaining[0] = (int) ((start - System.currentTimeMillis()) / 1000f / 60) / 60;
            timeRemaining[1] = (int) ((start - System.currentTimeMillis()) / 1000f / 60) % 60;
        }
        return timeRemaining;
    }

    /**
     * Turns a plan's daily clock times into full date-times for its first day, starting at the
     * plan's start time. Each med time keeps only its "HH:mm" part. The parts are sorted as text,
     * which is time order for zero-padded values. The start time's clock part is then looked up in
     * that list.
     */
    private String[] getDailyTimes(MedPlan plan) {
        String[] daily = plan.getMedTimes().clone();
        Log.d(className, "getStart3MedTime: " + plan.toString());
        for (int i = 0; i < daily.length; i++) {
            daily[i] = daily[i].split(" ")[1];
        }
        Arrays.sort(daily);
        String[] list = plan.getStartTime().split(" ");
        int indexStart = 0;
        String dateStr = list[0];
        for (int i = 0; i < daily.length; i++) {
            if (TextUtils.equals(daily[i], list[1])) {
                indexStart = i;
                break;
            }
        }

        // Index 0 is also the result when the start clock time is not in the list, so every time
        // then lands on the start date.
        if (indexStart == 0) {
            String[] times = new String[daily.length];
            for (int i = 0; i < daily.length; i++) {
                times[i] = dateStr + " " + daily[i];
            }
            return times;
        } else {
            /**
             * 格式:
             * 起始日期 [起始时间及之后的时间点]
             * 次日 [起始时间之前的时间点]
             */
            String[] start = Arrays.copyOfRange(daily, indexStart, daily.length);
            for (int i = 0; i < start.length; i++) {
                start[i] = dateStr + " " + start[i];
            }

            // Times earlier than the start time fall on the next day. They get the start date, are
            // parsed, have 86400000 ms (24 h) added, and are formatted again. Example: times
            // 08:00, 12:00, 18:00 with a 12:00 start on day D give D 12:00, D 18:00, D+1 08:00.
            String[] end = Arrays.copyOfRange(daily, 0, indexStart);
            for (int i = 0; i < end.length; i++) {
                end[i] = dateStr + " " + end[i];
                end[i] = formatTime(parseTime(end[i]) + 86400000L);
            }
            return BLETools.concat(new String[][]{start, end});
        }
    }

    @NonNull
    private List<String> collectTimes(List<MedPlan> todayPlan) {
        List<String> times = new ArrayList<>();
        for (int i = 0; i < todayPlan.size(); i++) {
            List<String> timesList = getUpcomingTimes(todayPlan.get(i));
            if (timesList != null) {
                todayPlan.get(i).setTimeList(timesList);
                times.addAll(timesList);
            }
        }
        Collections.sort(times);//正序
        return times;
    }

    /**
     * 寻找当前点
     */
    private long findCurrentTime(List<MedPlan> todayPlan) {
        long curTime = System.currentTimeMillis();
        List<String> allTimes = collectTimes(todayPlan);
        long[] timesMillis = new long[allTimes.size()];
        for (int i = 0; i < allTimes.size(); i++) {
            String time = allTimes.get(i);
            timesMillis[i] = parseTime(time);
        }
        long result = 0;
        for (long time : timesMillis) {
            if (curTime > time - 30 * 60 * 1000 && curTime < time + 30 * 60 * 1000) {
                result = time;
                break;
            }
        }
        return result;
    }

    /**
     * 寻找最近一次过了半小时时间点
     */
    private long findLastPassedTime(List<MedPlan> todayPlan) {
        long curTime = System.currentTimeMillis();
        List<String> allTimes = collectTimes(todayPlan);
        long[] timesMillis = new long[allTimes.size()];
        for (int i = 0; i < allTimes.size(); i++) {
            String time = allTimes.get(i);
            timesMillis[i] = parseTime(time);
        }
        long result = 0;
        for (long time : timesMillis) {
            if (curTime > time + 30 * 60 * 1000) {
                result = time;
            }
        }
        return result;
    }

    /**
     * 获取计划的全部用药时间点，计划已结束时返回null
     */
    private List<String> getUpcomingTimes(MedPlan todayPlan) {
        // An unparseable end time becomes 0 in parseTime, so such a plan always counts as ended.
        if (System.currentTimeMillis() > parseTime(todayPlan.getEndTime())) {
            return null;
        }
        return listTimes(todayPlan);
    }

    /**
     * 添加时间格式<br/>
     * yyyy-MM-dd HH:mm<br/>
     */
    private List<String> listTimes(MedPlan todayPlan) {
        List<String> dates = new ArrayList<>();

        long TIME_INTERVAL = todayPlan.getIntervalDays() * 24 * 60 * 60 * 1000;
        int dayRootDoseCount = todayPlan.getTotalCount() / todayPlan.getDailyCount();//需要吃几天
        int dayRemainingDose = todayPlan.getTotalCount() % todayPlan.getDailyCount();
        dayRootDoseCount = (dayRemainingDose == 0) ? dayRootDoseCount : (dayRootDoseCount + 1);

        String[] dailyDoseTimes = getDailyTimes(todayPlan);
        long[] dailyDoseTimesMillis = new long[dailyDoseTimes.length];
        for (int i = 0; i < dailyDoseTimes.length; i++) {
            dailyDoseTimesMillis[i] = parseTime(dailyDoseTimes[i]);
        }
        for (int j = 0; j < dayRootDoseCount; j++) {

            long baseDateMillis = j * TIME_INTERVAL;//基准时间
            if (dayRemainingDose != 0) {
                if (j != dayRootDoseCount - 1) {
                    for (int i = 0; i < dailyDoseTimesMillis.length; i++) {
                        dates.add(formatTime(dailyDoseTimesMillis[i] + baseDateMillis));
                    }
                } else {//最后一次吃不完一天的
                    for (int i = 0; i < dayRemainingDose; i++) {
                        dates.add(formatTime(dailyDoseTimesMillis[i] + baseDateMillis));
                    }
                }
            } else {
                for (int i = 0; i < dailyDoseTimesMillis.length; i++) {
                    dates.add(formatTime(dailyDoseTimesMillis[i] + baseDateMillis));
                }
            }
        }
        Collections.sort(dates);
        return dates;
    }

    /**
     * Draws the plan once right away, then every 20 s. The interval ticks off the UI thread, so
     * each tick hands refreshPlan to the activity's UI thread and skips the tick once the fragment
     * is detached. Errors and completion are ignored.
     */
    public void startRefresh() {
        refreshPlan();
        refreshSubscription = Observable.interval(20, TimeUnit.SECONDS).subscribe(new Subscriber<Long>() {
            @Override
            public void onNext(Long aLong) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPlan();
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Can be called repeatedly: it does nothing once the timer is unsubscribed or was never
     * started.
     */
    public void stopRefresh() {
        if (refreshSubscription != null && !refreshSubscription.isUnsubscribed())
            refreshSubscription.unsubscribe();
    }

    /**
     * 接下来的用药时间点及对应药品
     */
    private List<TimeDrug> getNextDrugs() {
        // Box info must be non-null here; refreshPlan checks this before calling.
        String hwId = BoxDBController.getInstance().getBoxInfo().getCompactAddress();
        List<MedRecord> recent = RecordDBController.getInstance().queryRecent(hwId);
        List<TimeDrug> timeDrugs = buildTimeDrugs(recent);
        Log.d(className, "getNext3MedDrug: ");
        return timeDrugs;
    }

    /**
     * 按用药时间点合并记录对应的计划，最多取前4个时间点
     */
    private List<TimeDrug> buildTimeDrugs(List<MedRecord> records) {
        List<String> times = new ArrayList<>();
        List<TimeDrug> timeDrugs = new ArrayList<>();
        for (MedRecord record : records) {
            MedPlan plan = PlanDBController.getInstance().queryPlanByIdAndHwid(record.getPlanId(),
                    BoxDBController.getInstance().getBoxInfo().getCompactAddress(), 1);
            if (plan == null) {
                Log.d(className, "getNext3Times: targetPlan == null----" + record.toString());
            }
            if (plan != null) {
                if (!times.contains(record.getTime())) {
                    times.add(record.getTime());
                    TimeDrug timeDrug = new TimeDrug();
                    timeDrug.setDrugTime(record.getTime());
                    timeDrug.addPlan(plan);
                    timeDrugs.add(timeDrug);
                } else {
                    timeDrugs.get(times.indexOf(record.getTime())).addPlan(plan);
                }
            }
        }
        return timeDrugs.subList(0, timeDrugs.size() > 4 ? 4 : timeDrugs.size());
    }

    /**
     * Does nothing while the host activity reports itself paused.
     */
    public void refreshPlan() {
        if (((BoxHomeActivity) getActivity()).isPaused()) {
            return;
        }
        // Without box info there is nothing to show, so the timer is stopped.
        if (BoxDBController.getInstance().getBoxInfo() == null) {
            stopRefresh();
            return;
        }
        List<TimeDrug> drugs = getNextDrugs();
        if (drugs == null || drugs.isEmpty()) {
            resetData();
            return;
        }
        // checkMissedDose returns true when a dose at the current slot is already recorded. That
        // slot is then dropped, and the next one drives the countdown.
        boolean isOut = checkMissedDose(drugs.get(0));
        if (isOut) {
            drugs.remove(0);
        }
        // Dropping the only slot leaves nothing to show, which is handled the same as having no
        // records at all.
        if (drugs.isEmpty()) {
            resetData();
            return;
        }
        showPlanStatus(drugs, isOut);
        showNextMeds(drugs);
    }

    /**
     * 显示后3个时间点的药品
     */
    private void showNextMeds(List<TimeDrug> drugs) {
        List<TimeDrug> timeDrugList = drugs.subList(0, drugs.size() > 3 ? 3 : drugs.size());
        nextMedsLayout.removeAllViews();
        for (int i = 0; i < timeDrugList.size(); i++) {
            TimeDrug timeDrug = timeDrugList.get(i);
            List<MedPlan> plans = timeDrug.getPlans();
            for (MedPlan plan : plans) {
                if (plan == null) {
                    continue;
                }
                View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.ding_home_medlist_itemlayout, null);
                View targetView = itemView.findViewById(R.id.ding_home_medlist_itemlayout_targetview);
                TextView nameView = (TextView) itemView.findViewById(R.id.ding_home_medlist_itemlayout_name);
                TextView countView = (TextView) itemView.findViewById(R.id.ding_home_medlist_itemlayout_count);
                TextView spcView = (TextView) itemView.findViewById(R.id.ding_home_medlist_itemlayout_spc);
                TextView timeView = (TextView) itemView.findViewById(R.id.ding_home_medlist_itemlayout_time);
                nameView.setText(plan.getName());
                String count;
                // The doubled first dose applies only to the slot equal to the plan's start time.
                // The dosage string is parsed as a float and doubled, and a trailing ".0" is
                // trimmed. For example, "0.5" becomes 1.0 and then "1", and "1.5" becomes "3.0"
                // and then "3".
                if (TextUtils.equals(plan.getStartTime(), timeDrug.getDrugTime())) {
                    if (plan.getFirstDoseDouble() == 1) {//首次剂量加倍
                        count = String.valueOf((1 + 1) * Float.valueOf(plan.getDosage()));
                    } else {
                        count = plan.getDosage();
                    }
                    count = count.endsWith(".0") ? count.substring(0, count.length() - 2) : count;
                } else {
                    count = plan.getDosage();
                }
                countView.setText(getResources().getString(R.string.ding_home_pertime, count));
                // takeType 1, 2 and 3 each pick a label; any other value hides the label.
                if (plan.getTakeType() == 1) {
                    spcView.setText(R.string.ding_home_fasting);
                    spcView.setVisibility(View.VISIBLE);
                } else if (plan.getTakeType() == 2) {
                    spcView.setText(R.string.ding_home_bedtime);
                    spcView.setVisibility(View.VISIBLE);
                } else if (plan.getTakeType() == 3) {
                    spcView.setText(R.string.ding_bedtime_empty_stomach);
                    spcView.setVisibility(View.VISIBLE);
                } else
                    spcView.setVisibility(View.GONE);
                // Only the "HH:mm" part of the slot time is shown.
                timeView.setText(timeDrug.getDrugTime().split(" ")[1]);
                if (i == 0) {
                    targetView.setBackgroundColor(getResources().getColor(R.color.ding_blue));
                    targetView.setVisibility(View.VISIBLE);
                    nameView.setTextColor(getResources().getColor(R.color.ding_blue));
                    countView.setTextColor(getResources().getColor(R.color.ding_blue));
                    timeView.setTextColor(getResources().getColor(R.color.ding_blue));
                    spcView.setTextColor(getResources().getColor(R.color.ding_blue));
                } else {
                    targetView.setBackgroundColor(getResources().getColor(R.color.ding_blue));
                    targetView.setVisibility(View.INVISIBLE);
                    nameView.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
                    countView.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
                    timeView.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
                    spcView.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
                }
                nextMedsLayout.addView(itemView);
            }
        }
    }

    /**
     * Called when no upcoming slot remains. It deletes every stored plan and record, switches the
     * activity to its no-plan fragment, and stops the timer.
     */
    private void resetData() {
        PlanDBController.getInstance().deleteAll();
        RecordDBController.getInstance().deleteAll();
        ((BoxHomeActivity) getActivity()).showNoPlanFragment();
        stopRefresh();
    }

    private void showPlanStatus(List<TimeDrug> drugs, boolean isOut) {
        if (drugs == null || drugs.isEmpty()) {
            return;
        }
        // State 5 is outside 1–3, so it takes the same path as state 4: a countdown to the next
        // slot with no alert image.
        int planState = getPlanState(drugs);
        if (isOut) {
            //当前时间点已处理，显示下次用药时间
            planState = 5;
        }
        if (planState == 1) {
            alertImage.setVisibility(View.VISIBLE);
            alertImage.setImageResource(R.drawable.ding_alert_medtime);
            container.setBackgroundResource(blueCircleBg);
            int[] remainingHourMin = getRemainingHourMin(drugs);
            if (remainingHourMin[0] <= 0) {
                hourText.setVisibility(View.GONE);
                hourTag.setVisibility(View.GONE);
            } else {
                hourText.setVisibility(View.VISIBLE);
                hourTag.setVisibility(View.VISIBLE);
            }
            hourText.setText(String.valueOf(remainingHourMin[0]));
            minsText.setText(String.valueOf(remainingHourMin[1]));
            warningLayout.setVisibility(View.GONE);
            tipsText.setText(getString(R.string.ding_medtips_now));
            timeMedLayout.setVisibility(View.VISIBLE);
        } else if (planState == 2) {
            alertImage.setVisibility(View.VISIBLE);
            alertImage.setImageResource(R.drawable.ding_alert_medtime);
            container.setBackgroundResource(blueCircleBg);
            warningLayout.setVisibility(View.VISIBLE);
            warningIcon.setImageResource(R.drawable.ding_status_medtime);
            warningText.setText(R.string.ding_status_medtime);
            timeMedLayout.setVisibility(View.GONE);
        } else if (planState == 3) {
            alertImage.setVisibility(View.VISIBLE);
            alertImage.setImageResource(R.drawable.ding_alert_outmedtime);
            container.setBackgroundResource(redCircleBg);
            warningIcon.setImageResource(R.drawable.ding_status_outmedtime);
            String time = getString(R.string.ding_status_outmedtime);
            time += getResources().getString(R.string.ding_status_outmedtimehint, getMinutesUntilNext(drugs, isOut));
            warningText.setText(time);
            timeMedLayout.setVisibility(View.GONE);
            warningLayout.setVisibility(View.VISIBLE);
        } else {
            alertImage.setVisibility(View.GONE);
            container.setBackgroundResource(blueCircleBg);
            int[] remainingHourMin = getRemainingHourMin(drugs);
            if (remainingHourMin[0] <= 0) {
                hourText.setVisibility(View.GONE);
                hourTag.setVisibility(View.GONE);
            } else {
                hourText.setVisibility(View.VISIBLE);
                hourTag.setVisibility(View.VISIBLE);
            }
            hourText.setText(String.valueOf(remainingHourMin[0]));
            minsText.setText(String.valueOf(remainingHourMin[1]));
            warningLayout.setVisibility(View.GONE);
            tipsText.setText(getString(R.string.ding_medtips_next_time));
            timeMedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取下一次吃药还剩多少分钟
     */
    private int getMinutesUntilNext(List<TimeDrug> todayPlan, boolean isOut) {
        int[] timeRemaining = {0, 0};
        if (isOut) {
            todayPlan.remove(0);
        }
        if (!todayPlan.isEmpty()) {
            long start = parseTime(todayPlan.get(0).getDrugTime());
            timeRemaining[0] = (int) ((start - System.currentTimeMillis()) / 1000f / 60) / 60;
            timeRemaining[1] = (int) ((start - System.currentTimeMillis()) / 1000f / 60) % 60;
        }
        return Math.abs(timeRemaining[1]);
    }

    /**
     * Looks at every active plan of the box at two instants: the slot now within ±30 minutes, and
     * the latest slot more than 30 minutes past. Either is 0 when missing. For each plan, the
     * record at the past instant decides whether the forgot card is shown or hidden. The record at
     * the current instant decides the result: true as soon as one plan's record there has status
     * 1, 2 or 3.
     */
    private boolean checkMissedDose(TimeDrug drug) {
        List<MedPlan> planList = PlanDBController.getInstance().queryPlansByHwidAndStatus(BoxDBController.getInstance()
                .getBoxInfo().getCompactAddress(), 1);
        long curTime = findCurrentTime(planList);
        long lastSureTime = findLastPassedTime(planList);
        String hwid = BoxDBController.getInstance().getBoxInfo().getCompactAddress();
        for (int i = 0; i < planList.size(); i++) {
            MedRecord medRecord = RecordDBController.getInstance().queryRecord(
                    planList.get(i).getPlanId(), (int) (curTime / 1000), hwid);
            final MedRecord medRecordOuted = RecordDBController.getInstance().queryRecord(
                    planList.get(i).getPlanId(), (int) (lastSureTime / 1000), hwid);
            if (medRecordOuted == null) {
                onStatusChanged(4);
            } else if (medRecordOuted.getStatus() == 4) {
                boolean canRefresh = true;
                long minTime = parseTime(drug.getDrugTime()) - 30 * 60 * 1000;
                int forgettedClickNum = LocalConfig.getIntConfig(getActivity(), "forgetmed_key" + medRecordOuted.getRecordId());
                if (!((BoxHomeActivity) getActivity()).enabled
                        || System.currentTimeMillis() >= minTime || forgettedClickNum > 3 || !isBoxConnected()) {
                    canRefresh = false;
                }
                if (canRefresh) {
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onForgetClicked(medRecordOuted);
                        }
                    };
                    // An empty record time gives an empty prefix instead of splitting a missing
                    // value.
                    String time2 = TextUtils.isEmpty(medRecordOuted.getTime()) ? "" : medRecordOuted.getTime().split(" ")[1];
                    ((BoxHomeActivity) getActivity()).setStatus(4);
                    showStatus(time2 + getString(R.string.ding_forgetmed), "",
                            R.drawable.ding_icon_medouttime, R.drawable.ding_home_status_close_selecter,
                            clickListener);
                }
            } else {
                onStatusChanged(4);
            }
            if (medRecord != null && (medRecord.getStatus() == 2
                    || medRecord.getStatus() == 1 || medRecord.getStatus() == 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts one dismissal for this record in LocalConfig under "forgetmed_key" plus the record
     * id. It then clears the activity's enabled flag, which stops checkMissedDose from showing the
     * card again, and hides the card.
     */
    private void onForgetClicked(MedRecord medRecord) {
        int value = LocalConfig.getIntConfig(getActivity(), "forgetmed_key" + medRecord.getRecordId());
        LocalConfig.putIntConfig(getActivity(), "forgetmed_key" + medRecord.getRecordId(), value + 1);
        ((BoxHomeActivity) getActivity()).enabled = false;
        onStatusChanged(4);
    }

    private boolean isBoxConnected() {
        return BoxManager.getInstance(getActivity()).getService() != null
                && BoxManager.getInstance(getActivity()).getService().isConnected();
    }

    /**
     * Uses the same "yyyy-MM-dd HH:mm" pattern as parseTime in the default time zone. A new
     * SimpleDateFormat is made on each call because instances are not thread-safe.
     */
    private String formatTime(long timeLong) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(new Date(timeLong));
    }

    /**
     * A string that does not parse is logged and returns 0. Callers therefore see epoch 0, which
     * counts as far in the past.
     */
    private long parseTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    /**
     * 1：用药with timetip
     * 2: 用药with warning
     * 3：过期用药 outtime
     * 4:下次用药时间
     */
    private int getPlanState(List<TimeDrug> nextTimes) {
        //当前时间
        long cur = System.currentTimeMillis();

        // All comparisons are strict, so a time exactly on a boundary returns 4. Example with a
        // 12:00 slot: 11:45 gives 1, 12:05 gives 2, 12:20 gives 3, and 11:50 exactly or 12:40
        // gives 4.
        long time = parseTime(nextTimes.get(0).getDrugTime());
        long timeBefore = time - 10 * 60 * 1000;//当前点往前推10分钟;
        long timeAfter = time + 10 * 60 * 1000;

        if (cur > time - 30 * 60 * 1000 && cur < timeBefore)
            return 1;//用药时间
        else if (cur > timeBefore && cur < timeAfter)
            return 2;//提示用药时间
        else if (cur > timeAfter && cur < time + 30 * 60 * 1000)
            return 3;//后10到30分钟内过期用药
        return 4;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_home_planview;
    }

    /**
     * Binds the title bar, the swipe-to-sync handler, the plan circle, the next-meds list and the
     * status card. Both the circle and the list open plan editing.
     */
    @Override
    public void initViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (ImageView) rootView.findViewById(R.id.iv_back);
        backView.setBackgroundResource(R.drawable.ding_user_icon);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens another app's user-info screen by its explicit component, passing the
                // extra boxStatus = 101.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.putExtra("boxStatus", 101);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName comp = new ComponentName("com.evrodor.dingcare",
                        "com.evrodor.dingcare.user.ui.activity.UserInfoActivity");
                intent.setComponent(comp);
                getActivity().startActivity(intent);
            }
        });
        nextView = (TextView) rootView.findViewById(R.id.tv_next);
        nextView.setBackgroundResource(R.drawable.ding_title_detail_select);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.isFastClick filters rapid repeat taps, so only one settings dialog opens.
                if (!Utils.isFastClick()) {
                    HomeSettingDialog dialog = HomeSettingDialog.newInstance(true, "home");
                    dialog.show(getFragmentManager());
                }
            }
        });
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ding_activity_home_planview_layout_swiperefreshlayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A sync starts only if the box service is connected and the activity is not
                // already syncing. Otherwise, the spinner stops at once.
                if (BoxManager.getInstance(getActivity()).getService() != null
                        && BoxManager.getInstance(getActivity()).getService().isConnected()
                        && !((BoxHomeActivity) getActivity()).syncing) {
                    new SyncRecordProcesser(getActivity(), new SyncRecordProcesser.SyncRecordListener() {
                        @Override
                        public void onFinish() {
                            ((BoxHomeActivity) getActivity()).syncing = false;
                            refreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onError(int errCode, int errServiceCode) {
                            refreshLayout.setRefreshing(false);
                        }
                    }).start();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        container = (RelativeLayout) rootView.findViewById(R.id.ding_activity_home_planview_layout_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrugPlanActivity.startEdit(getActivity());
            }
        });
        alertImage = (ImageView) rootView.findViewById(R.id.ding_activity_home_planview_layout_alertimage);
        timeMedLayout = (LinearLayout) rootView.findViewById(R.id.ding_activity_home_planview_layout_timemedlayout);
        tipsText = (TextView) rootView.findViewById(R.id.ding_activity_home_planview_layout_timemedlayout_tips);
        hourText = (TextView) rootView.findViewById(R.id.ding_activity_home_planview_layout_timemedlayout_hournumber);
        minsText = (TextView) rootView.findViewById(R.id.ding_activity_home_planview_layout_timemedlayout_minsnumber);
        hourTag = (TextView) rootView.findViewById(R.id.ding_activity_home_planview_layout_timemedlayout_hournumbertag);
        minsTag = (TextView) rootView.findViewById(R.id.ding_activity_home_planview_layout_timemedlayout_minsnumbertag);
        warningLayout = (LinearLayout) rootView.findViewById(R.id.ding_activity_home_planview_layout_warninglayout);
        warningIcon = (ImageView) rootView.findViewById(R.id.ding_activity_home_planview_layout_warninglayout_imagetips);
        warningText = (TextView) rootView.findViewById(R.id.ding_activity_home_planview_layout_warninglayout_texttips);
        nextMedsLayout = (LinearLayout) rootView.findViewById(R.id.ding_activity_home_planview_layout_nextmeds);
        nextMedsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrugPlanActivity.startEdit(getActivity());
            }
        });

        statusCard = (CardView) rootView.findViewById(R.id.ding_activity_home_statuslayout);
        statusTips = (TextView) rootView.findViewById(R.id.ding_activity_home_statuslayout_tips);
        statusSubTips = (TextView) rootView.findViewById(R.id.ding_activity_home_statuslayout_subTips);
        statusIcon = (ImageView) rootView.findViewById(R.id.ding_activity_home_statuslayout_tagicon);
        statusButton = (ImageView) rootView.findViewById(R.id.ding_activity_home_statuslayout_button);
    }

    /**
     * Fills and shows the status card. An empty subTips hides the second line instead of showing
     * it blank.
     */
    @Override
    public void showStatus(String tips, String subTips, int tagIcon, int buttonIcon, View.OnClickListener
            clickListener) {
        statusTips.setText(tips);
        statusIcon.setImageResource(tagIcon);
        statusButton.setBackgroundResource(buttonIcon);
        statusButton.setOnClickListener(clickListener);
        statusCard.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(subTips)) {
            statusSubTips.setVisibility(View.GONE);
        } else {
            statusSubTips.setVisibility(View.VISIBLE);
            statusSubTips.setText(subTips);
        }
    }

    /**
     * checkMissedDose and onForgetClicked pass 4. It matches the status set with setStatus(4) when
     * the forgot card is shown.
     */
    @Override
    public void onStatusChanged(int status) {
        // The status card is hidden only when getStatus() equals the given status.
        if (((BoxHomeActivity) getActivity()).getStatus() == status)
            statusCard.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        titleView.setText(R.string.ding_boxdefaultname);
        BoxInfo boxInfo = BoxDBController.getInstance().getBoxInfo();
        if (boxInfo != null) {
            // Attaches the stored device info for the box's address before the refresh timer
            // starts reading plans.
            boxInfo.setExtraInfo(DeviceInfoDBController.getInstance().queryByHwid(boxInfo.getCompactAddress()));
            startRefresh();
        } else {
            stopRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping the timer here keeps ticks from updating views that have been released.
        super.onDestroyView();
        stopRefresh();
    }

    /**
     * One dose time, kept as a "yyyy-MM-dd HH:mm" string, together with the plans due at that
     * time. getPlans returns the live list, so callers share and can change it.
     */
    public static class TimeDrug {
        String drugTime;
        List<MedPlan> plans = new ArrayList<>();

        public TimeDrug() {
        }

        public String getDrugTime() {
            return drugTime;
        }

        public void addPlan(MedPlan plan) {
            plans.add(plan);
        }

        public void setDrugTime(String drugTime) {
            this.drugTime = drugTime;
        }

        public List<MedPlan> getPlans() {
            return plans;
        }
    }

}
