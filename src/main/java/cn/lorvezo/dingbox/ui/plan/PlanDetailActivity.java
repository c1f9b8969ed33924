/*
 * Screen for viewing and managing a medication plan, hosting a date fragment and a drug fragment
 * linked through DateCallBack, so a date choice or range change in the first updates the title and
 * the second. On each start, when the setting dialog allows editing, it shows plan dates cached in
 * shared preferences, then fetches fresh ones for the first bound box and caches them again.
 * Stopping a plan goes from an alert dialog to StopPlanProcesser, with a progress dialog around
 * the work. A broadcast receiver refreshes the drug list on push messages, and touch events are
 * copied to registered listeners.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.PlanDetailDate;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.StopPlanProcesser;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog;
import cn.lorvezo.dingbox.ui.dialog.DingProgressTipsDialog;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.home.HomeSettingDialog;
import cn.lorvezo.dingbox.utils.SpecialCalendar;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 提供用户管理个人吃药计划功能
 */
public class PlanDetailActivity extends BaseBLEActivity implements View.OnClickListener {

    TextView titleView;
    PlanDetailDateFragment dateFragment;
    PlanDetailDrugFragment drugFragment;
    PlanDetailReceiver receiver;
    Gson gson;
    private HomeSettingDialog settingDialog;
    private ImageView backButton;
    private TextView gotoTodayButton;
    private TextView nextButton;
    /**
     * Filled by addTouchListener; a listener added twice is called twice for each event.
     */
    private ArrayList<MyTouchListener> touchListeners = new ArrayList<MyTouchListener>();
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Last date reported by DateCallBack.onDateSelected, read by createRootLayout and by the
     * receiver's refresh.
     */
    String currentDate;

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        gotoTodayButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

    }

    /**
     * Does nothing without a bound box in BoxDBController. The progress dialog is removed by
     * PlanDatesSubscriber.
     */
    private void fetchPlanDates() {
        // Only the first stored box is used, and its hwid selects whose record dates are fetched.
        ResBindBox mBox = BoxDBController.getInstance().queryFirst();
        if (mBox != null) {
            final DingProgressTipsDialog tipsDialog = DingProgressTipsDialog.newInstance(1, getString(R.string.ding_plan_detail_dialog_request_loading));
            tipsDialog.show(getSupportFragmentManager());
            String hwid = mBox.getHwid();
            // The request runs on an io thread and delivers on the main thread, because
            // PlanDatesSubscriber touches the fragment and the dialog.
            new AuthRetrofitFactory(this)
                    .createRetrofit()
                    .create(DingPlanApi.class)
                    .fetchRecordDates(hwid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PlanDatesSubscriber(this, tipsDialog));

        }
    }

    /**
     * 停止吃药计划
     */
    final void stopPlan() {
        // The dialog is only created here. StopPlanResultListener shows it when the stop starts
        // and removes it on success or failure.
        final DingProgressTipsDialog tipsDialog =
                DingProgressTipsDialog.newInstance(1, getString(R.string.ding_plan_detail_dialog_stopping_plan));
        new StopPlanProcesser(this, new StopPlanResultListener(this, tipsDialog)).start();
    }

    public void addTouchListener(MyTouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every registered listener sees each event before normal dispatch. As onTouch returns
        // nothing, listeners cannot consume the event, and the result comes from the superclass.
        for (MyTouchListener listener : touchListeners) {
            listener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_plan_detail;
    }

    @Override
    public void initContent() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        gotoTodayButton = (TextView) findViewById(R.id.ding_plan_detail_goto_today);
        nextButton = (TextView) findViewById(R.id.tv_next);
        nextButton.setBackgroundResource(R.drawable.ding_title_detail_select);
        gson = new Gson();
        settingDialog = HomeSettingDialog.newInstance(true, "planDetail");
        bindClickListeners();
        //吃药日期页面
        if (dateFragment == null) {
            dateFragment = new PlanDetailDateFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ding_plan_detail_date_fragment, dateFragment).commitAllowingStateLoss();
        }//药品页面
        if (drugFragment == null) {
            drugFragment = new PlanDetailDrugFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ding_plan_detail_drug_fragment, drugFragment).commitAllowingStateLoss();
        }
        //注册消息接收器
        receiver = new PlanDetailReceiver(this);
        // The receiver is registered here and unregistered in onDestroy, and it hears only the
        // dingboxmsg_push action.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("dingboxmsg_push");
        registerReceiver(receiver, mIntentFilter);
    }

    @Override
    public void initData() {
        // Needs dateFragment to exist, so it relies on initContent having run first.
        dateFragment.setCallBack(new DateCallBack(this));
    }

    public void createRootLayout() {
        // The today button is visible only when isTodaySelected() is true and currentDate differs
        // from the current date. Both dates are compared as millisecond values parsed from
        // SpecialCalendar strings, and every other case hides the button.
        if (dateFragment.isTodaySelected()) {
            if (Long.parseLong(SpecialCalendar.toTimeMillis(SpecialCalendar.getCurrentDate())) == Long.parseLong(SpecialCalendar.toTimeMillis(currentDate))) {
                gotoTodayButton.setVisibility(View.GONE);
            } else {
                gotoTodayButton.setVisibility(View.VISIBLE);
            }
        } else {
            gotoTodayButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.ding_plan_detail_goto_today) {
            // Refreshes the date fragment and points the drug fragment at today's date.
            dateFragment.refreshData();
            drugFragment.showDate(SpecialCalendar.getCurrentDate());
        } else if (v.getId() == R.id.tv_next) {
            // isFastClick filters rapid repeat taps, and the visibility check keeps the setting
            // dialog from being shown twice.
            if (!Utils.isFastClick()) {
                if (!settingDialog.isVisible()) {
                    settingDialog.show(getSupportFragmentManager());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because receiver is only set once initContent has run.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferences and editor are reopened on every start. PlanDatesSubscriber writes
        // through prefsEditor, so it must be set before fetchPlanDates runs.
        prefs = getSharedPreferences("PlanDate",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Shows the cached dates from "PlanDate"/"Date" first, then fetches fresh ones.
        // PlanDatesSubscriber overwrites that cache.
        if (settingDialog.isPlanEditable()) {
            String strJson = prefs.getString("Date", "");
            // An empty string means nothing is cached yet, so the fragment gets no cached data and
            // waits for the network result.
            if (!strJson.equals("")) {
                ArrayList<PlanDetailDate> arrayList = Utils.fromJsonList(strJson, PlanDetailDate.class);
                dateFragment.setData(arrayList);
            }
            fetchPlanDates();
        }
    }

    /**
     * Asks before stopping the plan. StopPlanDialogListener does the stopping.
     */
    public void hasBackStack() {
        DingAlertDialog.newInstance(
                false,
                getString(R.string.ding_plan_detail_dialog_stop_plan_title),
                new StopPlanDialogListener(this)
        ).show(getSupportFragmentManager());
    }

    /**
     * Passes date fragment events into the activity's title, currentDate and drug fragment. It
     * holds the activity explicitly because the class is static.
     */
    static class DateCallBack implements PlanDetailDateFragment.callBackDate {
        final PlanDetailActivity activity;

        DateCallBack(PlanDetailActivity planDetailActivity) {
            this.activity = planDetailActivity;
        }

        @Override
        public void onTitleChanged(String title) {
            activity.titleView.setText(title);
        }

        @Override
        public void onDateRangeChanged(String date, int range) {
            // A range of 365 days or more counts as over a year, so 365 gives true and 364 gives
            // false.
            boolean overYear = range >= 365;
            activity.drugFragment.updateRange(date, overYear);
        }

        @Override
        public void onDateSelected(String date) {
            // Stored before showing, so createRootLayout and the receiver use the same date the
            // drug fragment shows.
            activity.currentDate = date;
            activity.drugFragment.showDate(date);
        }
    }

    static class PlanDatesSubscriber extends Subscriber<BaseResponse<List<PlanDetailDate>>> {
        final PlanDetailActivity activity;
        final DingProgressTipsDialog dialog;

        PlanDatesSubscriber(PlanDetailActivity planDetailActivity, DingProgressTipsDialog dingProgressTipsDialog) {
            this.activity = planDetailActivity;
            this.dialog = dingProgressTipsDialog;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            this.dialog.removeSelf();
            e.printStackTrace();
        }

        @Override
        public void onNext(BaseResponse<List<PlanDetailDate>> listBaseResponse) {
            // Only code 0 replaces the fragment's dates and the cached JSON. Any other code leaves
            // both unchanged but still closes the dialog.
            if (listBaseResponse.getCode() == 0) {
                this.activity.dateFragment.setData((ArrayList)listBaseResponse.getData());
                String data = this.activity.gson.toJson(listBaseResponse.getData());
                this.activity.prefsEditor.putString("Date", data);
                // commit writes synchronously, so the cache is stored before the dialog is
                // removed.
                this.activity.prefsEditor.commit();
            }
            this.dialog.removeSelf();
        }

    }

    /**
     * The stop runs from onCancel, and onConfirm has no action.
     */
    static class StopPlanDialogListener implements DingAlertDialog.DialogListener {
        final PlanDetailActivity activity;

        StopPlanDialogListener(PlanDetailActivity planDetailActivity) {
            this.activity = planDetailActivity;
        }

        @Override
        public void onCancel(BaseDialogFragment baseDialogFragment) {
            baseDialogFragment.removeSelf();
            // When isBleSupported() is false the plan is not stopped, and only a toast is shown.
            if (this.activity.isBleSupported()) {
                this.activity.stopPlan();
                return;
            }
            DingToast.showCenterToast(this.activity.getString(R.string.ding_plan_detail_dialog_stop_plan_not_open_bluetooth));
        }

        @Override
        public void onConfirm(BaseDialogFragment baseDialogFragment) {
        }
    }

    /**
     * Owns the progress dialog for one stop: onStart shows it, and onSuccess and onFailure both
     * remove it.
     */
    static class StopPlanResultListener implements StopPlanProcesser.StopPlanListener {
        final PlanDetailActivity activity;
        final DingProgressTipsDialog dialog;

        StopPlanResultListener(PlanDetailActivity planDetailActivity, DingProgressTipsDialog dingProgressTipsDialog) {
            this.activity = planDetailActivity;
            this.dialog = dingProgressTipsDialog;
        }

        @Override
        public void onFailure(int errorCode, int subCode) {
            // Error code 701 picks a different message from all other codes, and subCode is not
            // used.
            if (errorCode == 701) {
                DingToast.showCenterToast(this.activity.getString(R.string.ding_plan_detail_dialog_stop_plan_no_net));
            } else {
                DingToast.showCenterToast(this.activity.getString(R.string.ding_plan_detail_dialog_stop_plan_fail));
            }
            this.dialog.removeSelf();
        }

        @Override
        public void onStart() {
            this.dialog.show(this.activity.getSupportFragmentManager());
        }

        @Override
        public void onSuccess() {
            this.dialog.removeSelf();
            DingToast.showCenterToast(this.activity.getString(R.string.ding_plan_detail_dialog_stop_plan_success));
            // Closes the detail screen once the plan has been stopped.
            this.activity.finish();
        }
    }

    /**
     * 自定义touchListener
     */
    public interface MyTouchListener {
        void onTouch(MotionEvent event);
    }

    /**
     * 吃药计划页面消息接收器
     */
    public static class PlanDetailReceiver extends BroadcastReceiver {
        final PlanDetailActivity activity;

        public PlanDetailReceiver(PlanDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only messages whose type extra is 7 refresh the drug fragment, which reloads it for
            // currentDate.
            if (intent.getExtras().getInt("type") == 7) {
                this.activity.drugFragment.refreshDate(this.activity.currentDate);
            }
        }
    }
}
