/*
 * A banner that shows only the most urgent of several warnings: a time conflict, no network,
 * settings not yet synced to the pill box, and no box connection. Callers choose which levels to
 * watch through checkStatusNoConn, connectBox or syncBox. Each of these binds DingSyncService.
 * Once the service is bound, a listener on it updates the progress flags and toggles levels, and
 * checkLvsAndRefreshUi rebuilds the active list. refreshUi then posts to the main thread and
 * renders the first entry. connectBox and syncBox also queue a callback that runs after that first
 * check, and while the view is attached a connectivity receiver toggles the network level.
 */
package com.evrodor.dingbox.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.util.dingbox.NetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DingStatusLayout extends LinearLayout {
    private static final String TAG = "DingStatusLayout";

    /**
     * Lower value means higher priority: currentLvs is kept sorted ascending and only its first
     * entry is displayed.
     */
    public static final int TIME_ERROR_LV = 1;
    public static final int NET_ERROR_LV = 2;
    public static final int BOX_SYNC_LV = 3;
    public static final int NO_BOX_CONNECT_LV = 4;

    private DingSyncService dingSyncService;//服务，通过该服务连接药盒、同步药盒

    private ServiceConnection DingSyncServiceConnection;//连接上药盒服务

    private boolean hasSyncBtn;//是否显示同步/连接按钮

    private BroadcastReceiver netStatusReceiver;//网络状态

    private BaseStatusLayout baseStatusLayout;

    /**
     * Replaced on every check call; checkLvsAndRefreshUi may drop the two box levels from it when
     * no default box is stored.
     */
    private List<Integer> targetCheckLvs;//外部注册检测的列表
    /**
     * Sorted ascending with no duplicates; index 0 decides what the banner shows.
     */
    private ArrayList<Integer> currentLvs;//现在已经触发的提示

    public DingStatusLayout(Context context) {
        super(context);
        init();
    }

    public DingStatusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //------------------------------- Public Method Start -------------------------------//

    /**
     * 添加提示等级并刷新显示
     */
    public void add(Integer lv) {
        // Passing an Integer selects List.remove(Object), so the value is removed rather than the
        // element at that index, which keeps the list free of duplicates.
        if (currentLvs.contains(lv)) {
            currentLvs.remove(lv);
        }

        currentLvs.add(lv);

        // For example, adding 4 and then 2 leaves [2, 4], so the network error is shown ahead of
        // the connection warning.
        Collections.sort(currentLvs);

        refreshUi();
    }

    /**
     * 检测状态不连接
     *
     * @param hasSyncBtn 是否需要同步按钮
     * @param lvs        检测的状态（告警等级越小，显示越优先）
     */
    public void checkStatusNoConn(boolean hasSyncBtn, Integer... lvs) {
        // Clears any action queued by an earlier connectBox or syncBox, so it does not run after
        // this bind.
        servicePrepareCallback = null;

        // With no levels nothing is rebound, and the previous targets and banner stay as they
        // were.
        if (lvs != null && lvs.length != 0) {
            this.hasSyncBtn = hasSyncBtn;
            targetCheckLvs = new ArrayList<>();
            for (Integer lv : lvs) {
                targetCheckLvs.add(lv);
            }
            startSyncBoxService();
        }
    }

    public void connectBox(boolean checkUpdate) {
        // Runs only after the service is bound, the listener is set and the first level check has
        // finished; checkUpdate is passed straight through to the service.
        this.servicePrepareCallback = new ServicePrepareCallback() {
            @Override
            public void serviceAndListenerIsReady() {
                // When reminders or settings are still pending, the sync banner is put into its
                // in-progress text before the connect starts.
                if (PersonInfo.needUpdateBoxReminder() || PersonInfo.needUpdateBoxSetting()) {
                    isSyncProgress = true;
                }

                dingSyncService.doBoxConnect(checkUpdate);
            }
        };
        checkStatusAndConn(true, NET_ERROR_LV, BOX_SYNC_LV, NO_BOX_CONNECT_LV);
    }

    public boolean contains(Integer lv) {
        return currentLvs.contains(lv);
    }

    /**
     * Refreshes even when the level was absent, so the banner is redrawn on every call.
     */
    public void remove(Integer lv) {
        if (currentLvs.contains(lv)) {
            currentLvs.remove(lv);
        }

        refreshUi();
    }

    public void syncBox(boolean checkUpdate) {
        this.servicePrepareCallback = new ServicePrepareCallback() {
            @Override
            public void serviceAndListenerIsReady() {
                dingSyncService.syncBox(checkUpdate);
            }
        };
        checkStatusAndConn(true, NET_ERROR_LV, BOX_SYNC_LV, NO_BOX_CONNECT_LV);
    }

    //------------------------------- Public Method End -------------------------------//

    //------------------------------- Private Method Start -------------------------------//

    private boolean isConnectProgress = false;//连接中
    private boolean isSyncProgress = false;//服务同步中

    /**
     * The box warnings are added only after binding, so the banner starts hidden. The sync service
     * is also started here, which keeps it running independently of the bind and unbind calls
     * below.
     */
    private void init() {
        targetCheckLvs = new ArrayList<>();
        currentLvs = new ArrayList<>();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        baseStatusLayout = new BaseStatusLayout(getContext());
        this.addView(baseStatusLayout, layoutParams);
        baseStatusLayout.setVisibility(View.GONE);

        getContext().startService(new Intent(getContext(), DingSyncService.class));
    }

    /**
     * Same as checkStatusNoConn, except that it keeps the servicePrepareCallback its caller has
     * just set.
     */
    private void checkStatusAndConn(boolean hasSyncBtn, Integer... lvs) {

        if (lvs == null || lvs.length == 0) {
            return;
        }

        this.hasSyncBtn = hasSyncBtn;
        targetCheckLvs = new ArrayList<>();
        for (Integer lv : lvs) {
            targetCheckLvs.add(lv);
        }

        startSyncBoxService();
    }

    //检测注册列表是否需要显示
    private void checkLvsAndRefreshUi() {
        // Rebuilt from scratch each time, so a TIME_ERROR_LV added earlier through add is cleared
        // here, and no case below re-adds it.
        currentLvs.clear();

        // Without a default box the box levels are removed from the target list itself, so the
        // listener callbacks below also stop toggling them until the next check call.
        if (BoxDBController.getInstance(getContext()).getDefaultDBBoxData() == null) {
            targetCheckLvs.remove(Integer.valueOf(BOX_SYNC_LV));
            targetCheckLvs.remove(Integer.valueOf(NO_BOX_CONNECT_LV));
        }

        // Each add or remove below posts its own refresh, and the final refreshUi covers the case
        // where nothing changed.
        for (Integer lv : targetCheckLvs) {
            switch (lv) {
                case NET_ERROR_LV:
                    if (!NetUtil.checkNetValid(DingApplication.getInstance())) {
                        add(NET_ERROR_LV);
                    }
                    break;
                case BOX_SYNC_LV:
                    if (PersonInfo.needUpdateBoxReminder() || PersonInfo.needUpdateBoxSetting()) {
                        add(BOX_SYNC_LV);
                    } else {
                        remove(BOX_SYNC_LV);
                    }
                    break;
                case NO_BOX_CONNECT_LV:
                    DingBoxService dingBoxService = BoxManager.getInstance(DingApplication.getInstance()).getBoxService();
                    // A missing box service counts as not connected.
                    if (dingBoxService == null || !dingBoxService.isConnectted()) {
                        add(NO_BOX_CONNECT_LV);
                    } else {
                        remove(NO_BOX_CONNECT_LV);
                    }
                    break;
                default:
                    break;
            }
        }

        refreshUi();
    }

    private void refreshUi() {
        // Posting keeps view changes on the main thread, whichever thread called add or remove;
        // currentLvs is read when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (currentLvs.size() >= 1) {
                    // There is no default branch, so a first entry outside 1 to 4 leaves the
                    // banner showing whatever it showed before.
                    switch (currentLvs.get(0)) {
                        case TIME_ERROR_LV:
                            baseStatusLayout.setErrorTips("与已有服药提醒时间间隔应大于30分钟");
                            baseStatusLayout.setVisibility(View.VISIBLE);
                            break;
                        case NET_ERROR_LV:
                            baseStatusLayout.setErrorTips("当前网络不可用，请检查网络");
                            baseStatusLayout.setVisibility(View.VISIBLE);
                            break;

                        case BOX_SYNC_LV:
                            if (hasSyncBtn) {
                                // The progress flag chooses between the idle text with a button
                                // and the in-progress text; the button asks the bound service to
                                // sync without an update check.
                                baseStatusLayout.setWarningTips("设置未同步到药盒", "设置同步中", "同步", isSyncProgress, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dingSyncService.syncBox(false);
                                    }
                                });
                            } else {
                                baseStatusLayout.setWarningTips("设置未同步到药盒");
                            }
                            baseStatusLayout.setVisibility(View.VISIBLE);
                            break;
                        case NO_BOX_CONNECT_LV:
                            if (hasSyncBtn) {
                                baseStatusLayout.setWarningTips("当前与药盒未连接", "与药盒连接中", "连接", isConnectProgress, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dingSyncService.doBoxConnect(false);
                                    }
                                });
                            } else {
                                baseStatusLayout.setWarningTips("当前与药盒未连接");
                            }
                            baseStatusLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    baseStatusLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public interface ServicePrepareCallback {
        void serviceAndListenerIsReady();
    }

    private ServicePrepareCallback servicePrepareCallback;

    /**
     * Any earlier binding is dropped first, so only one connection and one listener are active for
     * this view.
     */
    private void startSyncBoxService() {

        if (DingSyncServiceConnection != null) {
            getContext().unbindService(DingSyncServiceConnection);
        }

        DingSyncServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Requires that the service's onBind returns its MyBinder.
                DingSyncService.MyBinder binder = (DingSyncService.MyBinder) service;
                dingSyncService = binder.getService();

                // Each callback changes the banner only for levels the caller registered, so an
                // unwatched level is never shown because of service events.
                dingSyncService.setSyncListener(new DingSyncService.SyncListener() {
                    @Override
                    public void connectStatus(boolean isSuccess) {
                        isConnectProgress = false;
                        if (targetCheckLvs.contains(NO_BOX_CONNECT_LV)) {
                            if (isSuccess) {
                                remove(NO_BOX_CONNECT_LV);
                            } else {
                                add(NO_BOX_CONNECT_LV);
                            }
                        }
                    }

                    @Override
                    public void endSync(boolean isSuccess) {
                        isSyncProgress = false;
                        if (targetCheckLvs.contains(BOX_SYNC_LV)) {
                            if (isSuccess) {
                                remove(BOX_SYNC_LV);
                            } else {
                                add(BOX_SYNC_LV);
                            }
                        }
                    }

                    @Override
                    public void requestBlue() {
                        // Both progress flags are cleared because Bluetooth must be enabled first;
                        // the enable request is sent only when this view sits in HomeActivity,
                        // using request code 11.
                        isConnectProgress = false;
                        isSyncProgress = false;
                        checkLvsAndRefreshUi();
                        if (getContext() instanceof HomeActivity) {
                            BLESupportChecker.startRequestBlueToothEnable((Activity) getContext(), 11);
                        }
                    }

                    @Override
                    public void startConnect() {
                        isConnectProgress = true;
                        checkLvsAndRefreshUi();
                    }

                    @Override
                    public void startSync() {
                        isSyncProgress = true;
                        checkLvsAndRefreshUi();
                    }
                });

                // Deferred to a later main-thread message, after the listener is in place. The
                // callback stays set until the next checkStatusNoConn, connectBox or syncBox call
                // replaces or clears it, so a rebind through these methods runs its own action.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkLvsAndRefreshUi();

                        if (servicePrepareCallback != null) {
                            servicePrepareCallback.serviceAndListenerIsReady();
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        getContext().bindService(new Intent(getContext(), DingSyncService.class), DingSyncServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Listens for connectivity changes only while attached, and touches only the network
        // level.
        netStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    // Guards against the list being null when the broadcast arrives.
                    if (targetCheckLvs == null) {
                        return;
                    }

                    if (targetCheckLvs.contains(NET_ERROR_LV)) {
                        if (NetUtil.checkNetValid(context)) {
                            remove(NET_ERROR_LV);
                        } else {
                            add(NET_ERROR_LV);
                        }
                    }
                }
            }
        };

        getContext().registerReceiver(netStatusReceiver, intentFilter);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Nulled so that a later startSyncBoxService does not unbind this connection a second
        // time.
        if (DingSyncServiceConnection != null) {
            getContext().unbindService(DingSyncServiceConnection);
            DingSyncServiceConnection = null;
        }

        if (netStatusReceiver != null) {
            getContext().unregisterReceiver(netStatusReceiver);
        }
    }
    //------------------------------- Private Method End -------------------------------//
}
