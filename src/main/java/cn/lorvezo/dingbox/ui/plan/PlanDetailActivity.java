package cn.lorvezo.dingbox.ui.plan;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R$drawable;
import cn.lorvezo.dingbox.R$id;
import cn.lorvezo.dingbox.R$layout;
import cn.lorvezo.dingbox.R$string;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.PlanDetailDate;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.StopPlanProcesser;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog;
import cn.lorvezo.dingbox.ui.dialog.DingProgressTipsDialog;
import cn.lorvezo.dingbox.ui.home.HomeSettingDialog;
import cn.lorvezo.dingbox.utils.SpecialCalendar;

import com.google.gson.Gson;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 提供用户管理个人吃药计划功能
 */
public class PlanDetailActivity extends BaseBLEActivity implements View.OnClickListener {

    TextView titleView;
    PlanDetailDateFragment dateFragment;
    PlanDetailDrugFragment drugFragment;
    PlanDetailActivity$PlanDetailReceiver receiver;
    Gson gson;
    private HomeSettingDialog settingDialog;
    private ImageView backButton;
    private TextView gotoTodayButton;
    private TextView nextButton;
    private ArrayList<PlanDetailActivity$MyTouchListener> touchListeners = new ArrayList<PlanDetailActivity$MyTouchListener>();
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String currentDate;

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        gotoTodayButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

    }

    /**
     * Does nothing without a bound box in BoxDBController. The progress dialog is removed by
     * PlanDetailActivity$2.
     */
    private void fetchPlanDates() {
        ResBindBox mBox = BoxDBController.getInstance().queryFirst();
        if (mBox != null) {
            final DingProgressTipsDialog tipsDialog = DingProgressTipsDialog.newInstance(1, getString(R$string.ding_plan_detail_dialog_request_loading));
            tipsDialog.show(f());
            String hwid = mBox.getHwid();
            new AuthRetrofitFactory(this)
                    .createRetrofit()
                    .a(DingPlanApi.class)
                    .fetchRecordDates(hwid)
                    .b(Schedulers.d())
                    .a(AndroidSchedulers.mainThread())
                    .b(new PlanDetailActivity$2(this, tipsDialog));

        }
    }

    /**
     * 停止吃药计划
     */
    final void stopPlan() {
        // The dialog is only created here. PlanDetailActivity$4 shows it when the stop starts and
        // removes it on success or failure.
        final DingProgressTipsDialog tipsDialog =
                DingProgressTipsDialog.newInstance(1, getString(R$string.ding_plan_detail_dialog_stopping_plan));
        new StopPlanProcesser(this, new PlanDetailActivity$4(this, tipsDialog)).start();
    }

    /**
     * Listeners are only ever added. Each one gets every touch event the activity dispatches.
     */
    public void addTouchListener(PlanDetailActivity$MyTouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners see each event before the views do, whether or not a view later consumes it.
        for (PlanDetailActivity$MyTouchListener listener : touchListeners) {
            listener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int getLayoutId() {
        return R$layout.ding_plan_detail;
    }

    @Override
    public void initContent() {
        titleView = (TextView) findViewById(R$id.tv_title);
        backButton = (ImageView) findViewById(R$id.iv_back);
        gotoTodayButton = (TextView) findViewById(R$id.ding_plan_detail_goto_today);
        nextButton = (TextView) findViewById(R$id.tv_next);
        nextButton.setBackgroundResource(R$drawable.ding_title_detail_select);
        gson = new Gson();
        settingDialog = HomeSettingDialog.newInstance(true, "planDetail");
        bindClickListeners();
        //吃药日期页面
        if (dateFragment == null) {
            dateFragment = new PlanDetailDateFragment();
            f().a().b(R$id.ding_plan_detail_date_fragment, dateFragment).c();
        }//药品页面
        if (drugFragment == null) {
            drugFragment = new PlanDetailDrugFragment();
            f().a().b(R$id.ding_plan_detail_drug_fragment, drugFragment).c();
        }
        //注册消息接收器
        receiver = new PlanDetailActivity$PlanDetailReceiver(this);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("dingboxmsg_push");
        registerReceiver(receiver, mIntentFilter);
    }

    @Override
    public void initData() {
        dateFragment.setCallBack(new PlanDetailActivity$1(this));
    }

    /**
     * The go-to-today button is visible only when isTodaySelected() is true and currentDate is not
     * today. Both dates are compared as millisecond values.
     */
    public void createRootLayout() {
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
        if (v.getId() == R$id.iv_back) {
            finish();
        } else if (v.getId() == R$id.ding_plan_detail_goto_today) {
            dateFragment.refreshData();
            drugFragment.showDate(SpecialCalendar.getCurrentDate());
        } else if (v.getId() == R$id.tv_next) {
            // Taps that Utils.isFastClick() flags are ignored, so the setting dialog isn't shown
            // twice.
            if (!Utils.isFastClick()) {
                if (!settingDialog.r()) {
                    settingDialog.show(f());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        prefs = getSharedPreferences("PlanDate",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Shows the cached dates from "PlanDate"/"Date" first, then fetches fresh ones.
        // PlanDetailActivity$2 overwrites that cache.
        if (settingDialog.isPlanEditable()) {
            String strJson = prefs.getString("Date", "");
            if (!strJson.equals("")) {
                ArrayList<PlanDetailDate> arrayList = Utils.fromJsonList(strJson, PlanDetailDate.class);
                dateFragment.setData(arrayList);
            }
            fetchPlanDates();
        }
    }

    /**
     * Asks before stopping the plan. PlanDetailActivity$3 does the stopping.
     */
    public void hasBackStack() {
        DingAlertDialog.newInstance(
                false,
                getString(R$string.ding_plan_detail_dialog_stop_plan_title),
                new PlanDetailActivity$3(this)
        ).show(f());
    }
}
