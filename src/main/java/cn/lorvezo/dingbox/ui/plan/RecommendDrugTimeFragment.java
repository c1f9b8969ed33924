/*
 * Shows recommended medication times for the plans passed in as arguments, lets the user pick a
 * start date, and hands the result to SendPlanHelper to push to the bound box. initData looks up
 * the first bound box and builds one MedPlanUpdateDataHelper from the passed plans plus the box's
 * stored plans with status 1. That helper is shared by the list adapter and the send helper, so
 * changes made through one are seen by the other. requestRecommendTime posts the pending plans to
 * the server and feeds the returned plans back into the helper to rebuild the list. Sending
 * switches between the plan layout and a sync-failed layout, and on success clears the saved date
 * and closes the activity after a delay.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.adapter.MedPlanTimeListAdapter;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedPlanUpdateDataHelper;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.request.ReqMedRecommendTime;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.net.task.NetErrorSubscriber;
import cn.lorvezo.dingbox.processer.SyncRecordProcesser;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog;
import cn.lorvezo.dingbox.ui.dialog.DingProgressTipsDialog;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 推荐用药时间
 */
public class RecommendDrugTimeFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;
    private ImageView backView;
    private TextView nextView;

    /**
     * First box returned by BoxDBController in initData; its hwid selects the stored plans and is
     * the target of the send. When no box exists the activity is finished before any later field
     * is set.
     */
    private ResBindBox boundBox;

    MedPlanTimeListAdapter planAdapter;
    private RecyclerView planList;
    TextView startTimeView;
    private TextView retryView;
    private LinearLayout datePlanLayout;
    private RelativeLayout syncFailedLayout;

    private SimpleDateFormat dateFormat;
    /**
     * Start date in yyyy-MM-dd form, today by default, replaced by the date picker and passed to
     * SendPlanHelper.start as the start time.
     */
    String selectedDate;
    Button sendButton;
    /**
     * Set once the user accepts the change warning, so later sends of a partial update on this
     * screen skip the dialog.
     */
    boolean changeConfirmed = false;
    /**
     * Shared with planAdapter and sendHelper; the server reply in requestRecommendTime replaces
     * its old plans, which both then read.
     */
    MedPlanUpdateDataHelper updateDataHelper;
    DingAlertDialog networkDialog;
    DingProgressTipsDialog loadingDialog;
    private SendPlanHelper sendHelper;

    private DingPlanApi planApi;

    public RecommendDrugTimeFragment() {
    }

    /**
     *
     * @param medPlans 添加的用药提醒
     */
    public RecommendDrugTimeFragment(ArrayList<MedPlan> medPlans) {
        // The plans travel as a Serializable argument under the key medPlanList, the same key
        // initData reads them back with.
        Bundle bundle = new Bundle();
        bundle.putSerializable("medPlanList", medPlans);
        this.setArguments(bundle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_drug_time;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth was switched on at the user's request: retry sending
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // Sending resumes 500 ms later on the main looper. Request code 111 matches the one
            // SendPlanHelper.start uses when it asks the system to enable Bluetooth.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendPlan();
                }
            }, 500);

        }
    }

    @Override
    public void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        backView = (ImageView) view.findViewById(R.id.iv_back);
        nextView = (TextView) view.findViewById(R.id.tv_next);
        syncFailedLayout = (RelativeLayout) view.findViewById(R.id.synced_failed);
        startTimeView = (TextView) view.findViewById(R.id.start_time);
        datePlanLayout = (LinearLayout) view.findViewById(R.id.date_plan);
        planList = (RecyclerView) view.findViewById(R.id.med_plan_item_list);
        sendButton = (Button) view.findViewById(R.id.send_plan);
        retryView = (TextView) view.findViewById(R.id.ding_retry);
        // Created once here; requestRecommendTime shows it and its success and failure callbacks
        // dismiss it.
        loadingDialog = DingProgressTipsDialog.newInstance(getString(R.string.ding_loading));

        backView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        retryView.setOnClickListener(this);
        nextView.setText("");
    }

    @Override
    public void initData() {
        titleView.setText(R.string.ding_recommend_time_title);
        // The box lookup comes first because every later step needs its hwid; without a box a
        // toast is shown and the activity finishes.
        boundBox = BoxDBController.getInstance().queryFirst();
        if (boundBox == null) {
            DingToast.showToastRes(R.string.ding_no_bind);
            getActivity().finish();
            return;
        }
        // Starts a record sync whose finish and error callbacks do nothing, so the rest of
        // initData runs without waiting for it.
        syncRecords();

        // Plans the user just added are paired with the box's stored plans of status 1; the casts
        // expect both the argument and the query result to be ArrayLists.
        updateDataHelper = new MedPlanUpdateDataHelper((ArrayList<MedPlan>) getArguments().getSerializable("medPlanList"),
                (ArrayList<MedPlan>) PlanDBController.getInstance().queryPlansByHwidAndStatus(
                        boundBox.getHwid(),
                        1
                )
        );

        sendHelper = new SendPlanHelper(this, updateDataHelper);
        planAdapter = new MedPlanTimeListAdapter(this, updateDataHelper);
        planList.setLayoutManager(new LinearLayoutManager(getContext()));
        planList.setAdapter(planAdapter);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Fired before networkDialog is assigned below; the reply is observed on the main thread,
        // so its error callback runs after initData has returned and the dialog exists.
        requestRecommendTime();

        // onConfirm leaves the screen through onBackPressed, while onCancel closes the dialog and
        // asks for recommended times again.
        networkDialog = DingAlertDialog.newInstance(
                true,
                getString(R.string.ding_no_network_tips_dialog),
                getString(R.string.ding_cancel),
                getString(R.string.ding_retry),
                new DingAlertDialog.DialogListener() {
                    @Override
                    public void onConfirm(BaseDialogFragment paramBaseDialogFragment) {
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onCancel(BaseDialogFragment paramBaseDialogFragment) {
                        networkDialog.removeSelf();
                        requestRecommendTime();
                    }
                });
        // The default start date is today, labelled with Utils.getDateLabel; the picker later
        // replaces both the date and the label.
        selectedDate = dateFormat.format(new Date());
        startTimeView.setText(Html.fromHtml(getResources().getString(R.string.ding_start_time) + "<font color=\"#ff9b00\">" + Utils.getDateLabel() + "</font>"));
    }

    public void syncRecords() {
        SyncRecordProcesser processer = new SyncRecordProcesser(getContext(), new SyncRecordProcesser.SyncRecordListener() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onError(int err, int data) {

            }
        });
        processer.start();
    }

    final void requestRecommendTime() {
        loadingDialog.show(getChildFragmentManager(), getClass().getSimpleName());
        ReqMedRecommendTime time = new ReqMedRecommendTime();
        // The request carries updateDataHelper's plans together with their actions; the call runs
        // on a new thread and its reply is handled on the main thread.
        time.setPlanItems(updateDataHelper.getUpdateMedPlanWithAction());
        getPlanApi().recommendPlanTimes(time).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NetErrorSubscriber<BaseResponse<List<MedPlan>>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A thrown error opens networkDialog, whose retry path calls this method again.
                networkDialog.show(getActivity().getSupportFragmentManager());
            }

            @Override
            public void onFailure() {
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(BaseResponse<List<MedPlan>> resMedPlans) {
                loadingDialog.dismiss();
                // A null reply or null data leaves the list unchanged; otherwise the returned
                // plans become the helper's old plans and the adapter gets a freshly built item
                // list.
                if (resMedPlans != null && resMedPlans.getData() != null) {
                    showDatePlan();
                    updateDataHelper.setOldPlans((ArrayList<MedPlan>) resMedPlans.getData());
                    planAdapter.setItems(updateDataHelper.buildTimeItems());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.start_time) {
            // A new picker is made for each tap and seeded with the current selectedDate; its
            // listener stores the picked date and rewrites the label with the dateLabel it is
            // given.
            PickDateDialog pickDateDialog = new PickDateDialog();
            pickDateDialog.show(getChildFragmentManager(), getClass().getSimpleName());
            pickDateDialog.setSelectedDate(selectedDate);
            pickDateDialog.setDateChangeListener(new PickDateDialog.DateChangeListener() {
                @Override
                public void onDateChanged(String date, String dateLabel) {
                    selectedDate = date;
                    startTimeView.setText(Html.fromHtml(getResources().getString(R.string.ding_start_time) + "<font color=\"#ff9b00\">" + dateLabel + "</font>"));
                }
            });

        } else if (v.getId() == R.id.send_plan) {
            // A full sync sends at once; a partial update first needs the change warning accepted,
            // after which changeConfirmed skips the warning.
            if (updateDataHelper.isFullSync() || changeConfirmed) {
                sendPlan();
            } else {
                DingAlertDialog.newInstance(
                        true,
                        getString(R.string.ding_change_med_confirm),
                        getString(R.string.ding_cancel),
                        getString(R.string.ding_ok),
                        new DingAlertDialog.DialogListener() {
                            @Override
                            public void onConfirm(final BaseDialogFragment paramBaseDialogFragment) {

                            }

                            @Override
                            public void onCancel(final BaseDialogFragment paramBaseDialogFragment) {
                                // Only this callback moves on: it marks the change as confirmed,
                                // removes the dialog and starts the send.
                                changeConfirmed = true;
                                paramBaseDialogFragment.removeSelf();
                                sendPlan();
                            }
                        }).show(getActivity().getSupportFragmentManager());
            }

        } else if (v.getId() == R.id.ding_retry) {
            // Retry from the sync-failed layout goes straight to sendPlan without the change
            // warning.
            sendPlan();
        }
    }

    final void sendPlan() {
        // Ignored when Utils.isFastClick reports a rapid repeat; otherwise the plan layout is
        // restored, a fresh upload listener is installed and the helper starts with the box hwid
        // and selectedDate.
        if (!Utils.isFastClick()) {
            showDatePlan();
            sendHelper.setUploadListener(new SendPlanHelper.UploadListener() {
                @Override
                public void onSuccess() {
                    // On success the button is disabled so the plan cannot be sent twice, the
                    // saved PlanDate entry is cleared and the activity finishes 2500 ms later.
                    sendButton.setText("完成");
                    sendButton.setEnabled(false);
                    clearSavedDate();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            // getActivity returns null if the fragment was detached during the
                            // 2500 ms wait, in which case nothing is finished.
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }, 2500);
                }

                @Override
                public void onFailed() {
                    // Failure hides the plan list and shows the sync-failed layout, whose retry
                    // view calls sendPlan again.
                    showSyncFailed();
                }
            });
            sendHelper.start(boundBox.getHwid(), selectedDate);
        }
    }

    final void clearSavedDate() {
        // Mode 0 is the private mode; the Date key is set to an empty string rather than removed,
        // and commit writes it synchronously.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PlanDate", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Date", "");
        editor.commit();
    }

    private DingPlanApi getPlanApi() {
        // Built on first use and then reused; it needs an attached activity for the application
        // context.
        if (planApi == null) {
            planApi = new AuthRetrofitFactory(
                    new GsonBuilder().a().b(),
                    getActivity().getApplicationContext()

            ).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

    public void showDatePlan() {
        datePlanLayout.setVisibility(View.VISIBLE);
        syncFailedLayout.setVisibility(View.GONE);
        // The title is reset as well, so calling this after showSyncFailed restores the full plan
        // view.
        titleView.setText(R.string.ding_recommend_time_title);
    }

    public void showSyncFailed() {
        datePlanLayout.setVisibility(View.GONE);
        syncFailedLayout.setVisibility(View.VISIBLE);
    }
}
