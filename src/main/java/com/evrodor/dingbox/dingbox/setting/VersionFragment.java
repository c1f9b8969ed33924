/*
 * Runs the box firmware upgrade screen. The arguments built by newInstance supply the target
 * version, firmware url and md5. initData uses them to create an UpdatePresenter for the box and
 * start the upgrade right away. The presenter reports back through onSuccess and onError; while
 * the fragment is paused, these only record the outcome in mUpdateStatus, and onResume replays it.
 * A Bluetooth-off broadcast counts as a failure, and the retry button restarts after a battery
 * check. On success with a known target version, the version is sent to the server, then written
 * to the local database, and then the home screen opens.
 */
package com.evrodor.dingbox.dingbox.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.UpdateVersion;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.net.DingSettingApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqFirmVersionConfig;
import com.evrodor.dingbox.dingbox.upgrade.UpdatePresenter;
import com.evrodor.dingbox.util.dingbox.StatusBarUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class VersionFragment extends BaseFragment implements UpdatePresenter.UpgradeListener {
    private static final String TAG = "VersionFragment";
    /**
     * Argument keys written by newInstance and read back in initData.
     */
    public static final String BOX_VERSION_KEY = "boxVersion";
    public static final String BOX_INFO_KEY = "boxInfo";
    public static final String VERSION_UPGRADE = "upgrade";
    /**
     * Minimum inner battery level, compared with getInBatteryLevel, at or above which a retry
     * starts the upgrade.
     */
    public static final int LOW_BATTERY_VALUE = 30;
    private UpdatePresenter updatePresenter;
    /**
     * 0 while an upgrade runs, 1 when success arrived during a pause and must be shown on resume,
     * 2 after a failure.
     */
    private int mUpdateStatus = 0;
    /**
     * Set in onPause and cleared in onResume; while true, the listener callbacks change no views
     * and only record the outcome.
     */
    private boolean bIsOnPause = false;
    /**
     * True from startUpdate until onError; onSuccess leaves it as it is. Read through
     * isDownloading.
     */
    private boolean bIsDownloading = false;
    /**
     * Firmware url and md5 from the UpdateVersion argument, handed to the presenter on the first
     * start and on every retry.
     */
    private String url;
    private String md5;

    private TextView mTitle;
    private TextView mTips;
    private TextView mBtnRetry;
    private ProgressBar mProgressBar;
    private ImageView mBack;
    private View mTopBar;
    /**
     * Version text to report after success; when empty, nothing is sent or stored and success goes
     * straight to the home screen.
     */
    private String mTargetVersion = "";
    private DingSettingApi mDingSettingApi;
    /**
     * Pending server report started in onSuccess, unsubscribed in onDestroy if it is still
     * running.
     */
    private Subscription mSubscription;
    private BoxInfo boxInfo;

    /**
     * Builds the authenticated Retrofit API on first use and returns the same instance on later
     * calls.
     */
    private DingSettingApi getRetrofitApi() {
        if (mDingSettingApi == null) {
            AuthRetrofitFactory factory = new AuthRetrofitFactory(getActivity());
            mDingSettingApi = factory.create().create(DingSettingApi.class);
        }
        return mDingSettingApi;
    }

    /**
     * The fragment registers itself as listener, so upgrade results come back to onSuccess and
     * onError below.
     */
    private void initPresenter(String boxAddress, String boxName) {
        updatePresenter = new UpdatePresenter(getActivity(), boxAddress, boxName);
        updatePresenter.setUpgradeListener(this);
    }

    /**
     * Both objects go into the argument bundle as Serializable, so the framework keeps them with
     * the fragment's arguments.
     */
    public static VersionFragment newInstance(UpdateVersion boxVersion, BoxInfo boxInfo) {
        VersionFragment fragment = new VersionFragment();
        Bundle args = new Bundle();
        args.putSerializable(BOX_VERSION_KEY, boxVersion);
        args.putSerializable(BOX_INFO_KEY, boxInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_version;
    }

    @Override
    public void initData() {
        mTitle.setText(getString(R.string.ding_update_firmware));
        Bundle bundle = getArguments();
        if (bundle != null) {
            boxInfo = (BoxInfo) bundle.getSerializable(BOX_INFO_KEY);
            UpdateVersion version = (UpdateVersion) bundle.getSerializable(BOX_VERSION_KEY);
            if (version != null) {
                initPresenter(version.getBoxAddress(), version.getBoxName());
                mTargetVersion = version.getTargetVer();
                md5 = version.getFirmWareMd5();
                url = version.getFirmWareUrl();
                startUpdate();
            }
        }
    }

    @Override
    public void initViews(View root) {
        mTopBar = root.findViewById(R.id.version_frag_layout1);
        mBack = (ImageView) root.findViewById(R.id.iv_back);
        mTitle = (TextView) root.findViewById(R.id.tv_title);
        mTips = (TextView) root.findViewById(R.id.frag_version_tip);
        mBtnRetry = (TextView) root.findViewById(R.id.version_btn_retry);
        mProgressBar = (ProgressBar) root.findViewById(R.id.frag_version_progreeebar);

        // The back arrow stays hidden during an upgrade; onError and onResume show it again after
        // a failure.
        mBack.setVisibility(View.GONE);
        setClickListener();
    }

    private void setClickListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).onBackPressed();
            }
        });
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check the battery level before retrying; if it can't be read, retry anyway
                ReadBatteryInfoOrderCommand cmd = new ReadBatteryInfoOrderCommand(1, new BaseCommand.CommandListener<BoxBatteryInfo>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(BoxBatteryInfo boxBatteryInfo) {
                        // Below LOW_BATTERY_VALUE only a toast is shown, and the failed screen
                        // stays as it is.
                        if (boxBatteryInfo.getInBatteryLevel() >= LOW_BATTERY_VALUE) {
                            // startUpdate changes views, so it is posted to the UI thread rather
                            // than run inside the command callback.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startUpdate();
                                }
                            });
                        } else {
                            DingToast.show(R.string.ding_low_battery_update);
                        }
                    }

                    @Override
                    public void onFail(final int code) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startUpdate();
                            }
                        });
                    }
                });
                // The battery command goes through the shared box service; the upgrade restarts
                // only from its callbacks.
                BoxManager.getInstance(getActivity()).getBoxService().invokeCommand(cmd);
            }
        });
    }

    private void startMain() {
        HomeActivity.launchRefreshDataAndCheckVersion(getActivity());
    }

    /**
     * Switches the bar to the circle drawable; skipped when the fragment is not attached, because
     * the drawable lookup needs getActivity.
     */
    private void startProgress() {
        if(!isAdded()) return;
        mProgressBar.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ding_progress_circle));
        mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ding_progress_circle));
    }

    /**
     * Resets the state to running and hides retry and back so no second start or exit is offered
     * mid-upgrade, then hands url and md5 to the presenter.
     */
    private void startUpdate() {
        bIsDownloading = true;
        mUpdateStatus = 0;
        startProgress();
        mBtnRetry.setVisibility(View.GONE);
        mBack.setVisibility(View.GONE);
        mTips.setText(R.string.ding_is_update);
        updatePresenter.update(url, md5);
    }

    /**
     * Swaps back to the static background drawable shown after a failure.
     */
    private void stopProgress() {
        if(!isAdded()) return;
        mProgressBar.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ding_update_progress_bg));
        mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ding_update_progress_bg));
    }

    public boolean isDownloading() {
        return bIsDownloading;
    }

    /**
     * Only STATE_OFF is acted on: turning Bluetooth off during an upgrade shows the failed screen,
     * and other states are ignored.
     */
    private BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // -1 is the default when the extra is missing, and it matches no case.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        onError();
                        break;
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mBleBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores a grey status bar when the upgrade screen goes away.
        StatusBarUtil.setColorNoTranslucent(getActivity(), ContextCompat.getColor(getActivity(), R.color.ding_grey));
        if (updatePresenter != null) {
            updatePresenter.unRegisterDfuListener();
        }
        // The field is nulled after unregistering, so a repeated call skips the unregister.
        if (mBleBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBleBroadcastReceiver);
            mBleBroadcastReceiver = null;
        }
        // Stops a still-running version report so its callbacks do not run after the fragment is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onError() {
        mUpdateStatus = 2;
        bIsDownloading = false;
        if (!bIsOnPause) {
            stopProgress();
            mTips.setText(R.string.ding_update_failed_tips);
            mBtnRetry.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinally() {

    }

    @Override
    public void onPause() {
        super.onPause();
        bIsOnPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mUpdateStatus == 1 && bIsOnPause) {
            bIsOnPause = false;
            onSuccess();
        } else if (mUpdateStatus == 2 && bIsOnPause) {
            mProgressBar.setIndeterminate(false);
            mTips.setText(R.string.ding_update_failed_tips);
            mBtnRetry.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
        }
        // Cleared in every case, so later callbacks update the views directly.
        bIsOnPause = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (updatePresenter != null) {
            updatePresenter.registerDfuListener();
        }
    }

    @Override
    public void onSuccess() {
        if (!bIsOnPause) {
            mTips.setText(R.string.ding_update_success_tips);
            DingToast.newSuccessToast(2, getString(R.string.ding_update_success), 300).show();
            // For example, target "1.2" builds a request carrying "1.2" and the box's simple
            // address as hwid.
            if (!TextUtils.isEmpty(mTargetVersion)) {
                ReqFirmVersionConfig reqFirmVersionConfig = new ReqFirmVersionConfig();
                reqFirmVersionConfig.setFirmwareVersion(mTargetVersion);
                reqFirmVersionConfig.setHwid(boxInfo.getSimpleBoxAddress());
                // Runs on the io scheduler with results on the main thread; the response and any
                // error are ignored, and onFinally always stores the version and opens home.
                mSubscription = getRetrofitApi().updateSettingConfig(reqFirmVersionConfig)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<BaseResponse<String>>() {
                            @Override
                            public void onNext(BaseResponse<String> stringBaseResponse) {

                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }

                            @Override
                            public void onFinally() {
                                // Stored firmware version is the target version times ten, e.g. "1.2" -> "12"
                                DeviceInfoDBController.getInstance(getActivity()).updateFirmwareVersionByHwid(String.valueOf(
                                        (int) (Float.valueOf(mTargetVersion) * 10)),
                                        boxInfo.getSimpleBoxAddress());
                                // The stored config is read back only to log it.
                                BoxConfigInfo info = DeviceInfoDBController.getInstance(getActivity()).
                                        getInfoByHwid(boxInfo.getSimpleBoxAddress());
                                if (info != null) {
                                    Log.d(TAG, "onSuccess: configInfo:" + info.toString());
                                }
                                startMain();
                            }
                        });
            } else {
                // Without a target version, nothing is reported or stored before going home.
                startMain();
            }
        } else {
            mUpdateStatus = 1;
        }
    }

    @Override
    public void showBTNotOpen() {
    }

    @Override
    public void showBTOpen() {
    }

    @Override
    public void showDeviceNoConnect() {
    }

    @Override
    public void showNetConnected() {
    }

    @Override
    public void showNetNoConnect() {
    }
}
