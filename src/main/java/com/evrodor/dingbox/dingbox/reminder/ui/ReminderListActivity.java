/*
 * Lists the user's reminders fetched from the server and opens the editor for the one tapped. Each
 * onResume shows a loading dialog and starts a request on an IO thread, with results delivered on
 * the main thread. A successful response that carries data replaces the local reminder cache,
 * stores the server's update time and fills the adapter. The subscription is kept in a field so
 * onPause can cancel a request still in flight and close the dialog.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.dingbox.home.adapter.ReminderListAdapter;
import com.evrodor.dingbox.dingbox.home.net.HomeNetApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.reminder.net.bean.RespReminderList;
import com.evrodor.dingbox.view.DingStatusLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ReminderListActivity extends BaseActivity implements View.OnClickListener {
    public static void launch(Context context) {
        context.startActivity(new Intent(context, ReminderListActivity.class));
    }

    private ImageView back;
    private TextView title;
    private RecyclerView reminderList;

    private HomeNetApi homeNetApi;
    private ReminderListAdapter reminderListAdapter;
    private DingStatusLayout dingStatusLayout;
    public DingLoaddingDialog dingLoaddingDialog;
    private Subscription reminderSubscription;

    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_reminder_list;
    }

    @Override
    public void initViews() {
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        title.setText("修改提醒");
        back.setOnClickListener(this);

        reminderList = (RecyclerView) findViewById(R.id.reminder_list);
        reminderList.setLayoutManager(new LinearLayoutManager(this));
        reminderList.setItemAnimator(new DefaultItemAnimator());

        reminderListAdapter = new ReminderListAdapter();
        reminderList.setAdapter(reminderListAdapter);

        dingLoaddingDialog = new DingLoaddingDialog();

        // Tapping a row opens ReminderActivity in edit mode for that reminder's id. Because the
        // list reloads in onResume, edits appear on return.
        reminderListAdapter.setOnItemClickListener(new ReminderListAdapter.OnItemClickListener() {
            @Override
            public void onReminderClick(int reminderId) {
                ReminderActivity.launchForEdit(ReminderListActivity.this, reminderId);
            }
        });

        dingStatusLayout = (DingStatusLayout) findViewById(R.id.status_layout);
        dingStatusLayout.checkStatusNoConn(true, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, including the first one after creation.
        getReminderList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a request that is still running is cancelled, and the dialog is closed together
        // with it.
        if (reminderSubscription != null && !reminderSubscription.isUnsubscribed()) {
            reminderSubscription.unsubscribe();
            dingLoaddingDialog.dismiss();
        }
    }

    /**
     * The API proxy is built on first use and reused for every later request.
     */
    public HomeNetApi getHomeNetApi() {
        if (homeNetApi == null) {
            homeNetApi = new AuthRetrofitFactory(this).create().create(HomeNetApi.class);
        }
        return homeNetApi;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    public void initData() {
    }

    public void getReminderList() {
        // The dialog is shown before each request and dismissed in onFinally below, or in onPause.
        dingLoaddingDialog.show(getSupportFragmentManager(), dingLoaddingDialog.getClass().getSimpleName());
        reminderSubscription = getHomeNetApi().getReminderList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<RespReminderList>>() {
                    @Override
                    public void onNext(BaseResponse<RespReminderList> respReminderListBaseResponse) {
                        // When the call fails or returns no data, the cache and the shown list are
                        // left unchanged.
                        if (respReminderListBaseResponse.isSuccess() && respReminderListBaseResponse.getData() != null) {
                            // All cached reminders are deleted before the new list is stored, so
                            // the local table mirrors the server list instead of merging with
                            // stale entries.
                            ReminderDBController.delAllReminder();
                            ReminderDBController.cacheReminders(respReminderListBaseResponse.getData().mreminders);

                            // Records the server's updatedTime next to the refreshed cache.
                            PersonInfo.cacheReminderServer(respReminderListBaseResponse.getData().updatedTime);

                            reminderListAdapter.setData(respReminderListBaseResponse.getData().mreminders);
                        }
                    }

                    @Override
                    public void onFinally() {
                        dingLoaddingDialog.dismiss();
                    }
                });
    }
}
