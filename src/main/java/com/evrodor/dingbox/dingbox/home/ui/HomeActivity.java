/*
 * Runs the home screen, which shows medication statistics, today's reminders, the profile name, a
 * family-notification red dot and the box connection icon. initData registers the broadcast
 * receiver, attaches a box status listener and sets the default callback. It then loads data
 * through getTokenAndHomeData, or on first run only once the tips popup is clicked.
 * getTokenAndHomeData obtains a token if none is stored, then getHomeData zips four requests,
 * writes the results to views and local databases, and finally runs homDataReadyCallBack. Each
 * entry point (broadcast, retry button, new intent) replaces that shared callback first, which
 * decides how statusLayout reacts once loading finishes.
 */
package com.evrodor.dingbox.dingbox.home.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.base.database.dingboxdb.UserInfoDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.boxprocessor.CheckTokenProcessor;
import com.evrodor.dingbox.boxprocessor.ProcessorErrorCode;
import com.evrodor.dingbox.boxprocessor.SyncRecordProcessor;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.config.BoxConfig;
import com.evrodor.dingbox.dingbox.box.SearchBindActivity;
import com.evrodor.dingbox.dingbox.home.adapter.HomeReminderListAdapter;
import com.evrodor.dingbox.dingbox.home.net.HomeNetApi;
import com.evrodor.dingbox.dingbox.home.net.bean.Reminder;
import com.evrodor.dingbox.dingbox.home.net.bean.UserStatistic;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.DingPersonInfoApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilyNotifycation;
import com.evrodor.dingbox.dingbox.reminder.net.bean.RespReminderList;
import com.evrodor.dingbox.dingbox.reminder.ui.ReminderActivity;
import com.evrodor.dingbox.dingbox.reminder.ui.ReminderListActivity;
import com.evrodor.dingbox.dingbox.service.AlarmClockService;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingbox.dingbox.usercenter.ui.activity.UserCenterActivity;
import com.evrodor.dingbox.outInterface.DingWebViewActivity;
import com.evrodor.dingbox.util.IntentUtils;
import com.evrodor.dingbox.util.dingbox.DingCareUtils;
import com.evrodor.dingbox.util.dingbox.NetUtil;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;
import com.evrodor.dingbox.view.DingPopupTipsView;
import com.evrodor.dingbox.view.DingStatusLayout;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func4;
import rx.schedulers.Schedulers;

public class HomeActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Extra that launch(Context) always sets to true.
     */
    public final static String GPRS_BIND_KEY = "gprs_bind_key";
    /**
     * Broadcast action that makes the receiver sync records from the box through refreshByTime
     * before reloading home data.
     */
    public static final String REFRESH_RECORD_HOME_DATA
            = "com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh";
    /**
     * Broadcast action that reloads home data directly, skipping the record sync.
     */
    public static final String REFRESH_ACITION_JUSTUI
            = "com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh_JUSTUI";
    /**
     * Boolean extra read in onNewIntent; when true, statusLayout.connectBox receives true once the
     * reload finishes.
     */
    public static final String CHECK_VERSION = "checkVersion";

    private DingBindApi dingBindApi;
    private DingPersonInfoApi dingPersonInfoApi;
    private DingFamilyApi dingFamilyApi;
    private TextView correctDays;
    private TextView recordCount;
    private TextView missedRecordCount;
    private ImageView lastForgotRedPoint;
    private TextView correctRecordCount;
    private TextView todayRecordProgress;
    private View addReminder;
    private View addReminderInner;
    private View netErrorRetry;
    private ViewGroup noRecordNoReminderContainer;
    private LinearLayout reminderListContainer;
    private ViewGroup netError;
    private ImageView dingBox;
    /**
     * Kept in a field so that onDestroy can remove the same listener instance from the service.
     */
    private DingBoxService.BoxStatusListener boxStatusListener;
    private ImageView dingLeft;
    private ViewGroup homeHeader;
    private TextView userName;
    private RecyclerView reminderList;
    private ViewGroup emptyView;
    private ImageView redPoint;
    private DingStatusLayout statusLayout;
    private DingPopupTipsView popupTipsView;
    /**
     * Shown at the start of getTokenAndHomeData and dismissed either in the zip subscriber's
     * onFinally or when the token check fails.
     */
    public DingLoaddingDialog dingLoaddingDialog;
    private HomeNetApi homeNetApi;
    public HomeReminderListAdapter homeReminderListAdapter;
    /**
     * Run at the end of a successful load. It is reassigned by initData, the receiver, the retry
     * button and onNewIntent, so the most recent assignment decides the status-layout action.
     */
    HomeDataReadyCallBack homDataReadyCallBack;
    /**
     * Set in onNewIntent and cleared in onStop; while it is true, onRestart skips its
     * checkStatusNoConn call.
     */
    boolean isRefreshData;
    /**
     * Registered in initData for five actions. Only the two refresh actions and pushes of type 7
     * are examined here.
     */
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // getIntExtra returns 0 when the extra is missing, so only pushes that carry type 7
            // match.
            if (TextUtils.equals(action, "dingboxmsg_push") &&
                    7 == intent.getIntExtra("type", 0)) {
                BaseFragment fragment = (BaseFragment) getDisplayFragment();


            }
            if (TextUtils.equals(action, REFRESH_RECORD_HOME_DATA)) {

                // After the reload, this callback runs checkStatusNoConn instead of connectBox.
                homDataReadyCallBack = new HomeDataReadyCallBack() {
                    @Override
                    public void prePareForConnect() {
                        statusLayout.checkStatusNoConn(true, 2, 4, 3);
                    }
                };
                // Posting to the main looper defers refreshByTime to a later main-thread message
                // instead of running it inside onReceive.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshByTime();
                    }
                });

            } else if (TextUtils.equals(action, REFRESH_ACITION_JUSTUI)) {

                homDataReadyCallBack = new HomeDataReadyCallBack() {
                    @Override
                    public void prePareForConnect() {
                        statusLayout.checkStatusNoConn(true, 2, 4, 3);
                    }
                };

                // Reloads without the box record sync that the other refresh action performs.
                getTokenAndHomeData();


            }


        }
    };

    /**
     * Lazily built once per activity instance from the application context; the next two getters
     * follow the same pattern.
     */
    private DingBindApi getDingBindApi() {
        if (dingBindApi == null) {
            dingBindApi = new AuthRetrofitFactory(
                    getApplicationContext()).create().create(DingBindApi.class);
        }
        return dingBindApi;
    }

    private DingFamilyApi getDingFamilyApi() {
        if (dingFamilyApi == null) {
            dingFamilyApi = new AuthRetrofitFactory(
                    getApplicationContext()).create().create(DingFamilyApi.class);
        }
        return dingFamilyApi;
    }

    private DingPersonInfoApi getDingPersonInfoApi() {
        if (dingPersonInfoApi == null) {
            dingPersonInfoApi = new AuthRetrofitFactory(getApplicationContext())
                    .create().create(DingPersonInfoApi.class);
        }
        return dingPersonInfoApi;
    }

    /**
     * Starts the home screen with GPRS_BIND_KEY set to true; the overload below adds
     * caller-supplied flags instead.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(GPRS_BIND_KEY, true);
        context.startActivity(intent);
    }

    public static void launch(Context context, int flag) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(flag);
        context.startActivity(intent);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an existing instance, so the intent reaches
     * onNewIntent, which reloads the data.
     */
    public static void launchRefreshData(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Same as launchRefreshData, but CHECK_VERSION makes onNewIntent pass true to connectBox.
     */
    public static void launchRefreshDataAndCheckVersion(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(CHECK_VERSION, true);
        context.startActivity(intent);
    }

    /**
     * Paired with unRegister in onDestroy; unregisterReceiver throws for a receiver that was never
     * registered, so the two calls must stay matched.
     */
    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("dingboxmsg_push");
        filter.addAction(REFRESH_ACITION_JUSTUI);
        filter.addAction(REFRESH_RECORD_HOME_DATA);
        registerReceiver(homeReceiver, filter);
    }

    private void unRegister() {
        unregisterReceiver(homeReceiver);
    }

    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_home;
    }

    /**
     * One-method hook that getHomeData invokes after loading; implementations choose between
     * connectBox and checkStatusNoConn.
     */
    public interface HomeDataReadyCallBack {
        public void prePareForConnect();
    }

    /**
     * Returns the default box for the user from the database; callers treat null as no bound box.
     */
    public BoxInfo getDBBoxData() {
        BoxDBController boxDBController = BoxDBController.getInstance(this);
        return boxDBController.getDefaultDBBoxData();
    }

    /**
     * Sends no request when there is no token. The red dot is shown only when the response
     * succeeds and reports a notification; a failure or an error hides it.
     */
    public void getFamilyNotification() {
        if (!TextUtils.isEmpty(UserInfoUtil.getToken())) {
            getDingFamilyApi().getFamilyNotification().subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new BaseSubscriber<BaseResponse<ResFamilyNotifycation>>() {
                        @Override
                        public void onFinally() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            redPoint.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(BaseResponse<ResFamilyNotifycation> resFamilyNotifycationBaseResponse) {
                            if (resFamilyNotifycationBaseResponse.isSuccess()) {
                                if (resFamilyNotifycationBaseResponse.getData().hasNotifycation()) {
                                    redPoint.setVisibility(View.VISIBLE);
                                } else {
                                    redPoint.setVisibility(View.GONE);
                                }
                            } else {
                                redPoint.setVisibility(View.GONE);
                            }

                        }
                    });
        }
    }

    /**
     * Zip emits only after all four requests have emitted once, and it calls the combiner on the
     * thread of the last emission, which is the main thread because each source observes there. If
     * any request errors, the combiner is skipped and only the final subscriber reacts.
     */
    public void getHomeData() {
        // 获取家庭通知
        getFamilyNotification();

        Observable.zip(getHomeNetApi().getUserStatistics().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                , getHomeNetApi().getTodayReminderList().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                , getDingPersonInfoApi().getPersonInfo().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                getDingBindApi().getBindedBoxs().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                , new Func4<BaseResponse<UserStatistic>
                        , BaseResponse<List<Reminder>>
                        , BaseResponse<PersonInfo>
                        , BaseResponse<List<ResBindBox>>
                        , Boolean>() {

                    @Override
                    public Boolean call(
                            BaseResponse<UserStatistic> userStatisticBaseResponse,
                            BaseResponse<List<Reminder>> listBaseResponse,
                            BaseResponse<PersonInfo> PersonInfoBaseResponse,
                            BaseResponse<List<ResBindBox>> listBaseResponse2) {

                        // Caches the profile, sets the name (or the default name when it is empty)
                        // and caches the quiet-time setting.
                        if (PersonInfoBaseResponse.isSuccess()) {

                            PersonInfo study = PersonInfoBaseResponse.getData();
                            PersonInfo.cachePersonInfo(study);

                            if (!TextUtils.isEmpty(study.getProfileName())) {
                                userName.setText(study.getProfileName());
                            } else {
                                userName.setText(R.string.ding_person_default_name);
                            }
                            // 设置静默时间对象
                            PersonInfo.cacheSettingServer(study.getQuiteTime());
                        }
                        // 设置提醒列表
                        if (listBaseResponse.isSuccess()) {
                            // A non-empty list also caches the first reminder's planTime minus 5;
                            // for example, a planTime of 480 stores 475.
                            homeReminderListAdapter.setData(listBaseResponse.getData());
                            if (listBaseResponse.getData() != null
                                    && !listBaseResponse.getData().isEmpty()) {
                                UserInfoDBController.getInstance(
                                        DingApplication.getInstance()).
                                        cacheAddRecordTime(listBaseResponse.getData().get(0).planTime - 5);
                            }
                        }

                        // 储存绑定的盒子到本地
                        if (listBaseResponse2.isSuccess()) {
                            // The user's stored boxes are always deleted first, so an empty or
                            // null server list leaves none locally, while a non-empty list
                            // replaces them.
                            List<ResBindBox> bindBoxs = listBaseResponse2.getData();
                            if (bindBoxs == null || bindBoxs.isEmpty()) {
                                BoxDBController.getInstance(HomeActivity.this).delAllByUid();
                            } else {
                                BoxDBController.getInstance(HomeActivity.this).delAllByUid();
                                BoxDBController.getInstance(HomeActivity.this).inserDevices(bindBoxs);
                                // For each bound box, the device-info row keyed by hwid is
                                // inserted if it is missing, or updated otherwise, carrying the
                                // box's sound switch.
                                for (int i = 0; i < bindBoxs.size(); i++) {
                                    BoxConfigInfo info = new BoxConfigInfo();
                                    info.setHwid(bindBoxs.get(i).getHwid());
                                    info.setAudioSwitcher(bindBoxs.get(i).getSoundSwitch());
                                    if (DeviceInfoDBController.getInstance(HomeActivity.this).getInfoByHwid(
                                            bindBoxs.get(i).getHwid()) == null) {
                                        DeviceInfoDBController.getInstance(HomeActivity.this).insertInfo(info);
                                    } else {
                                        DeviceInfoDBController.getInstance(HomeActivity.this).updateByHwid(info);
                                    }
                                }
                            }

                        }


                        // 数据统计
                        if (userStatisticBaseResponse.isSuccess()) {
                            // Statistics drive both the counters and which page layout is visible.
                            UserStatistic us = userStatisticBaseResponse.getData();
                            showStatistic(us);
                            setPageVisible(us);
                            // 是否查询提醒信息
                            if (PersonInfo.needUpdateReminderList(us.getMreminderUpdatedTime())) {

                                getHomeNetApi().getReminderList().subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new BaseSubscriber<BaseResponse<RespReminderList>>() {

                                            @Override
                                            public void onFinally() {

                                            }

                                            @Override
                                            public void onNext(BaseResponse<RespReminderList> longBaseResponse) {
                                                if (longBaseResponse.isSuccess() && longBaseResponse.getData() != null) {
                                                    // The local reminders are cleared and replaced with
                                                    // the server copy, and its updatedTime is stored for
                                                    // the next needUpdateReminderList check.
                                                    ReminderDBController.delAllReminder();
                                                    ReminderDBController.cacheReminders(longBaseResponse.getData().mreminders);
                                                    PersonInfo.cacheReminderServer(longBaseResponse.getData().updatedTime);
                                                    if (homDataReadyCallBack != null) {
                                                        homDataReadyCallBack.prePareForConnect();
                                                    }
                                                }
                                            }
                                        });

                            } else {
                                if (homDataReadyCallBack != null) {
                                    homDataReadyCallBack.prePareForConnect();
                                }
                            }


                        }

                        // The value is only a completion signal; the subscriber's onNext does
                        // nothing with it.
                        return true;
                    }

                }).subscribe(new BaseSubscriber<Boolean>() {
            // Dismisses the loading dialog that getTokenAndHomeData showed.
            @Override
            public void onFinally() {
                dingLoaddingDialog.finalDismiss();
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });

    }

    /**
     * @return true 有提醒 ; false 没有提醒
     */
    private boolean setPageVisible(UserStatistic userStatistic) {
        // Three cases: no reminders and no records show the empty page; records without reminders
        // show the list container with emptyView; any reminders show the list. The network error
        // page is hidden in every case.
        boolean isChange = false;
        if (!userStatistic.hasReminders() && !userStatistic.hasRecords()) {
            noRecordNoReminderContainer.setVisibility(View.VISIBLE);
            reminderListContainer.setVisibility(View.GONE);
            netError.setVisibility(View.GONE);
        } else {
            noRecordNoReminderContainer.setVisibility(View.GONE);
            reminderListContainer.setVisibility(View.VISIBLE);
            netError.setVisibility(View.GONE);
            if (userStatistic.hasReminders()) {
                reminderList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                isChange = true;
            } else {
                reminderList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }


        }
        return isChange;

    }

    /**
     * Lazily created and reused; unlike the getters above, it builds the factory from the activity
     * itself.
     */
    public HomeNetApi getHomeNetApi() {
        if (homeNetApi == null) {
            homeNetApi = new AuthRetrofitFactory(this).create().create(HomeNetApi.class);
        }
        return homeNetApi;
    }

    /**
     * The loading dialog is shown before the token check so that it covers both paths. Without a
     * token, CheckTokenProcessor obtains one and loads on success; failure dismisses the dialog
     * and shows a toast, and the activity finishes only for the no-network code. With a token, the
     * cached name is shown at once and loading starts.
     */
    public void getTokenAndHomeData() {
        String tokenSp = UserInfoUtil.getToken();
        dingLoaddingDialog.finalShow(getSupportFragmentManager());
        if (TextUtils.isEmpty(tokenSp)) {
            CheckTokenProcessor checkTokenProcessor = new CheckTokenProcessor(this);
            checkTokenProcessor.setListener(new CheckTokenProcessor.CheckKeyListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {
                    getHomeData();
                }

                @Override
                public void onFail(int type, int code) {
                    dingLoaddingDialog.finalDismiss();
                    if (type == ProcessorErrorCode.ERRORCODE_CHECKTOKEN_NONET) {
                        DingToast.show(R.string.ding_loginerror_nonet);
                        finish();
                    } else {
                        DingToast.show(R.string.ding_loginerror);
                    }
                }
            });
            checkTokenProcessor.start();
        } else {
            PersonInfo study = PersonInfo.getCached();
            if (!TextUtils.isEmpty(study.getProfileName())) {
                userName.setText(study.getProfileName());
            } else {
                userName.setText(R.string.ding_person_default_name);
            }
            getHomeData();
        }
    }

    @Override
    public void initViews() {
        // Starts the alarm clock service whenever the home views are built.
        AlarmClockService.startServiceAlarmClock(this);
        popupTipsView = new DingPopupTipsView(this);
        statusLayout = (DingStatusLayout) findViewById(R.id.status_container);
        dingBox = (ImageView) findViewById(R.id.ding_box);
        userName = (TextView) findViewById(R.id.user_name);
        reminderList = (RecyclerView) findViewById(R.id.time_list);
        correctDays = (TextView) findViewById(R.id.correct_day);
        recordCount = (TextView) findViewById(R.id.record_count);
        missedRecordCount = (TextView) findViewById(R.id.missed_record_count);
        lastForgotRedPoint = (ImageView) findViewById(R.id.last_forgot_red_point);
        correctRecordCount = (TextView) findViewById(R.id.correct_record_count);
        todayRecordProgress = (TextView) findViewById(R.id.today_record_progress);
        homeHeader = (ViewGroup) findViewById(R.id.home_header);
        dingLeft = (ImageView) findViewById(R.id.btn_home_left);
        netErrorRetry = findViewById(R.id.btn_retry);
        noRecordNoReminderContainer = (ViewGroup) findViewById(R.id.no_record_no_reminder_page);
        reminderListContainer = (LinearLayout) findViewById(R.id.header_scroll);
        addReminder = findViewById(R.id.add_reminder);
        redPoint = (ImageView) findViewById(R.id.red_point);
        addReminderInner = findViewById(R.id.add_reminder_inner);
        emptyView = (ViewGroup) findViewById(R.id.empty_view);
        // The reminder list starts visible with its empty view hidden, until setPageVisible
        // decides from the statistics.
        reminderList.setLayoutManager(new LinearLayoutManager(this));
        reminderList.setItemAnimator(new DefaultItemAnimator());
        reminderList.setFocusable(false);
        reminderList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        homeReminderListAdapter = new HomeReminderListAdapter();
        reminderList.setAdapter(homeReminderListAdapter);
        // getTokenAndHomeData and getHomeData both use this dialog, so it must exist before any
        // load begins.
        dingLoaddingDialog = new DingLoaddingDialog();
        netError = (ViewGroup) findViewById(R.id.net_error);
        homeReminderListAdapter.setBottomBtnListener(new HomeReminderListAdapter.BottomBtnListener() {
            @Override
            public void addRecord() {
                // Asks for a record to be added by broadcasting the BaseActivity foreground
                // action.
                Intent intent = new Intent("com.evrodor.dingbox.base.uibase.activity.BaseActivity_foreground");
                sendBroadcast(intent);
            }

            @Override
            public void onAddReminderClick() {
                // Once 7 or more reminders are cached, a toast says the limit is reached; with 6
                // cached, the add screen opens.
                if (ReminderDBController.getReminders().size() >= 7) {
                    DingToast.show("用药提醒设置已达上限");//超过7条提醒
                } else {
                    ReminderActivity.launchForAdd(HomeActivity.this);
                }
            }

            @Override
            public void onModifyReminderClick() {
                ReminderListActivity.launch(HomeActivity.this);
            }

            @Override
            public void onReminderClick(int position) {
                ReminderActivity.launchForEdit(HomeActivity.this, position);
            }
        });
        findViewById(R.id.btn_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterActivity.launch(HomeActivity.this);
            }
        });


        // When offline at start, only the network error page is shown; its retry button reloads
        // through onClick.
        if (!NetUtil.checkNetValid(this)) {
            noRecordNoReminderContainer.setVisibility(View.GONE);
            reminderListContainer.setVisibility(View.GONE);
            netError.setVisibility(View.VISIBLE);
        }

        // The icon and the click action below use the same checks: no provider, or a provider that
        // hides the user icon, gives a back arrow that finishes; otherwise the user icon opens
        // user info.
        if (BoxConfig.getBoxConfigProvider() == null) {
            dingLeft.setImageResource(R.drawable.ding_back_selector);
        } else {
            if (BoxConfig.getBoxConfigProvider().IsVisibleUserIcon()) {
                dingLeft.setImageResource(R.drawable.ding_user_icon);
            } else {
                dingLeft.setImageResource(R.drawable.ding_back_selector);
            }

        }

        dingLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BoxConfig.getBoxConfigProvider() == null) {
                    finish();
                } else {
                    if (BoxConfig.getBoxConfigProvider().IsVisibleUserIcon()) {
                        IntentUtils.IntentUserInfo(HomeActivity.this);
                    } else {
                        finish();
                    }
                }
            }
        });
        // On first run, clicking the tips popup is what triggers the first data load.
        popupTipsView.setClickListener(new DingPopupTipsView.ClickListener() {
            @Override
            public void onClick(int option) {

                getTokenAndHomeData();
            }
        });

    }

    @Override
    public void initData() {

        // Registers the receiver before any load, so refresh broadcasts are handled from here on.
        register();

        addReminder.setOnClickListener(this);
        addReminderInner.setOnClickListener(this);
        dingBox.setOnClickListener(this);

        homeHeader.setOnClickListener(this);
        netErrorRetry.setOnClickListener(this);
        DingBoxService boxService = BoxManager.getInstance(
                DingApplication.getInstance()).getBoxService();
        if (boxService != null) {
            // The status callbacks post to the main looper so that the icon changes run on the UI
            // thread whatever thread the service calls from.
            boxService.addBoxStatusListener(boxStatusListener = new DingBoxService.BoxStatusListener() {

                @Override
                public void onConnected() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dingBox.setImageResource(R.drawable.ding_home_box_binded_selector);
                        }
                    });
                }

                @Override
                public void onDisconnect() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dingBox.setImageResource(R.drawable.ding_home_box_selector);
                        }
                    });
                }
            });
        }

        // Default callback for the first load: connectBox(true).
        homDataReadyCallBack = new HomeDataReadyCallBack() {
            @Override
            public void prePareForConnect() {
                statusLayout.connectBox(true);
            }
        };
        // On first run, the tips popup is shown after layout by posting to reminderList, and the
        // flag is cleared so that later starts load immediately.
        if (SharedPref.getBoolean("first_in", true)) {
            reminderList.post(new Runnable() {
                @Override
                public void run() {
                    popupTipsView.show(reminderList, R.drawable.ding_tips);
                    SharedPref.setBoolean("first_in", false);
                }
            });
        } else {
            getTokenAndHomeData();
        }

    }

    @Override
    public void onClick(View v) {
        // Both add buttons open the add-reminder screen without the 7-reminder check used by the
        // list adapter.
        if (v.getId() == R.id.add_reminder || v.getId() == R.id.add_reminder_inner) {
            ReminderActivity.launchForAdd(this);
        } else if (v.getId() == R.id.ding_box) {
            // A stored box with a non-empty address opens settings; otherwise the search and bind
            // tips screen opens.
            BoxInfo boxInfo = getDBBoxData();
            if (boxInfo != null && !TextUtils.isEmpty(boxInfo.getBoxAddress())) {
                SettingActivity.launch(this);
            } else {
                SearchBindActivity.launchTips(this);
            }
        } else if (v.getId() == R.id.home_header) {
            DingWebViewActivity.launch(2);
        } else if (v.getId() == R.id.btn_retry) {
            // Retrying passes false to connectBox, unlike the initial load.
            homDataReadyCallBack = new HomeDataReadyCallBack() {
                @Override
                public void prePareForConnect() {
                    statusLayout.connectBox(false);
                }
            };
            getTokenAndHomeData();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the app as in the foreground; onDestroy clears the flag.
        DingCareUtils.cacheForeground(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DingCareUtils.cacheForeground(false);
        // Unregisters the receiver registered in initData.
        unRegister();
        // The service outlives this screen, so the listener added in initData goes with it.
        DingBoxService boxService = BoxManager.getInstance(DingApplication.getInstance()).getBoxService();
        if (boxService != null) {
            boxService.removeBoxStatusListener(boxStatusListener);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads with a callback that passes the CHECK_VERSION extra to connectBox, and sets
        // isRefreshData so that onRestart skips its status check.
        final boolean isBoundNewBox = intent.getBooleanExtra(CHECK_VERSION, false);
        homDataReadyCallBack = new HomeDataReadyCallBack() {
            @Override
            public void prePareForConnect() {
                statusLayout.connectBox(isBoundNewBox);
            }
        };
        getTokenAndHomeData();
        isRefreshData = true;
    }

    @Override
    public void onBTEnable() {
        super.onBTEnable();
        // Reconnects to the box when Bluetooth is enabled, passing false as the retry path does.
        statusLayout.connectBox(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bound-box icon appears only when a stored box exists and the service reports a
        // connection; otherwise the unbound icon is shown.
        BoxInfo boxInfo = getDBBoxData();
        DingBoxService boxService = BoxManager.getInstance(DingApplication.getInstance()).getBoxService();
        if (boxInfo != null && boxService != null && boxService.isConnectted()) {
            dingBox.setImageResource(R.drawable.ding_home_box_binded_selector);
        } else {
            dingBox.setImageResource(R.drawable.ding_home_box_selector);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Skipped while isRefreshData is set, that is, when onNewIntent has already started a
        // reload since the last onStop.
        if (!isRefreshData) {
            statusLayout.checkStatusNoConn(true, 2, 4, 3);
        }
        // The name is updated only when the cached name is non-empty, so otherwise the current
        // text stays.
        PersonInfo study = PersonInfo.getCached();
        if (!TextUtils.isEmpty(study.getProfileName())) {
            userName.setText(study.getProfileName());
        }
        getFamilyNotification();


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag here lets the next onRestart run its status check again.
        isRefreshData = false;
    }

    /**
     * 同步服药记录
     */
    public void refreshByTime() {
        // With a stored box and a connected service, records are synced first and home data
        // reloads on both success and failure; otherwise it reloads directly.
        DingBoxService boxService = BoxManager.getInstance(this).getBoxService();
        BoxInfo boxInfo = getDBBoxData();
        if (boxInfo != null && boxService != null && boxService.isConnectted()) {

            SyncRecordProcessor syncRecordProcessor = new SyncRecordProcessor(
                    this,
                    new SyncRecordProcessor.SyncRecordListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess() {
                            getTokenAndHomeData();
                        }

                        @Override
                        public void onFail(int category, int extra) {
                            getTokenAndHomeData();
                        }
                    });
            syncRecordProcessor.start();
        } else {
            getTokenAndHomeData();
        }

    }

    /**
     * 显示首页数据
     */
    public void showStatistic(UserStatistic userStatistic) {
        // The counts are turned into strings by appending an empty string so that setText treats
        // them as text.
        correctDays.setText(String.format("按时服药%d天", userStatistic.getCountOfCorrectDays()));
        recordCount.setText(userStatistic.getCountOfMrecords() + "");
        missedRecordCount.setText(userStatistic.getCountOfMissedMrecords() + "");
        correctRecordCount.setText(userStatistic.getCountOfCorrectMrecords() + "");
        todayRecordProgress.setText(userStatistic.getProgressOfTodayMrecords());
        // INVISIBLE rather than GONE keeps the dot's space in the layout when the last dose was
        // not forgotten.
        lastForgotRedPoint.setVisibility(userStatistic.isLastForgot() ? View.VISIBLE : View.INVISIBLE);
    }

}
