/*
 * Runs a firmware upgrade of the default box through UpdatePresenter and shows its progress,
 * failure and retry state. initViews loads the default BoxInfo and binds views. initData then
 * reads the firmware from the arguments and, only when both are present, builds the presenter and
 * calls startUpdate. The run ends with presenter callbacks onSuccess or onError, or with a
 * Bluetooth-off broadcast. If the fragment is paused at that moment, the result is kept in
 * mUpdateStatus and shown by onResume. DingUpdateActivity reads bIsDownloading to block the back
 * key, so the flag must be cleared before any call to onBackPressed.
 */
package com.evrodor.dingbox.outInterface;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;
import com.evrodor.dingbox.dingbox.upgrade.UpdatePresenter;
import com.evrodor.dingbox.outInterface.outhelper.BoxHelper;
import com.evrodor.dingbox.util.dingbox.StatusBarUtil;

/**
 * box升级Fragment
 */
public class DingUpdateFragment extends BaseFragment implements
        UpdatePresenter.UpgradeListener{

    /**
     * Battery levels below this block a retry: 29 shows the low-battery toast, 30 starts the
     * update.
     */
    public final static int LOW_BATTERY_VALUE = 30;
    private static final String TAG = "DingUpdateFragment";
    public static final String FIRM_WARE = "firmWare";

    private TextView mTitle;
    private TextView mTips;
    private ImageView mBack;
    private TextView mBtnRetry;
    private ProgressBar mProgressBar;

    /**
     * 0 while running or idle, 1 when success arrived during a pause, 2 after a failure. onResume
     * acts on 1 and 2 only while bIsOnPause is set.
     */
    private int mUpdateStatus = 0;
    /**
     * Set in onPause and cleared at the end of onResume. While true, onSuccess and onError leave
     * the views untouched.
     */
    private boolean bIsOnPause = false;
    private boolean bIsDownloading = false;
    private BoxInfo boxInfo;
    private UpdatePresenter updatePresenter;
    private ResCheckBoxFirmware resCheckBoxFirmware;

    // monitor the bluetooth status.
    private BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_OFF counts; a missing state extra defaults to -1 and matches nothing.
            // Turning Bluetooth off mid-run takes the same failure path as a presenter error.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    // BT OFF
                    onError();
                }
            }
        }
    };

    private void initPresenter(String boxAddress, String boxName) {
        // The presenter is bound to the hosting activity and to the address and name of the
        // default box. This fragment receives its success, error and finally callbacks.
        updatePresenter = new UpdatePresenter(getActivity(), boxAddress, boxName);
        updatePresenter.setUpgradeListener(this);
    }

    /**
     * we need the firmware url.
     * */
    public static DingUpdateFragment newInstance(ResCheckBoxFirmware resCheckBoxFirmware){
        DingUpdateFragment updateFragment = new DingUpdateFragment();
        Bundle bundle = new Bundle();
        // Kept in the arguments so the firmware survives recreation of the fragment.
        bundle.putSerializable(FIRM_WARE, resCheckBoxFirmware);
        updateFragment.setArguments(bundle);
        return updateFragment;
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_version;
    }

    /**
     * Relies on initViews having run, since it uses mTitle and boxInfo. With no default box or no
     * firmware, no presenter is created, and startUpdate and retry then do nothing.
     */
    @Override
    public void initData() {
        StatusBarUtil.setColorNoTranslucent(getActivity(), ContextCompat.getColor(getActivity(), R.color.ding_grey));
        mTitle.setText(getString(R.string.ding_update_firmware));
        mTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        Bundle bundle = getArguments();
        resCheckBoxFirmware = (ResCheckBoxFirmware) bundle.getSerializable(FIRM_WARE);
        if (bundle != null && boxInfo!=null && resCheckBoxFirmware !=null) {
            initPresenter(boxInfo.getBoxAddress(), boxInfo.getBoxName());
            startUpdate();
        }
    }

    @Override
    public void initViews(View v) {
        // get default box info
        boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        mBack = (ImageView) v.findViewById(R.id.iv_back);
        mTitle = (TextView) v.findViewById(R.id.tv_title);
        mTips = (TextView) v.findViewById(R.id.frag_version_tip);
        mBtnRetry = (TextView) v.findViewById(R.id.btn_retry);
        mProgressBar = (ProgressBar) v.findViewById(R.id.frag_version_progreeebar);

        View topView = v.findViewById(R.id.version_frag_layout1);
        topView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));

        mBack.setImageResource(R.drawable.ding_back_blue_icon);
        // The back arrow stays hidden during a run; only onError or the failed state in onResume
        // shows it.
        mBack.setVisibility(View.GONE);

        setClickListener();
    }

    /**
     * Read by DingUpdateActivity.onBackPressed. It is true from startUpdate until onError or
     * updateSuccess.
     */
    public boolean isDownloading() {
        return bIsDownloading;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the activity with a global receiver because Bluetooth state actions are
        // system broadcasts; it stays registered until onDestroy.
        getActivity().registerReceiver(mBleBroadcastReceiver, filter);
    }

    /**
     * Restores the grey status bar and releases the DFU listener registered in onStart. Nulling
     * the receiver field prevents a second unregister.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        StatusBarUtil.setColorNoTranslucent(getActivity(), ContextCompat.getColor(getActivity(), R.color.ding_grey));
        if (updatePresenter != null) {
            updatePresenter.unRegisterDfuListener();
        }

        if (mBleBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBleBroadcastReceiver);
            mBleBroadcastReceiver = null;
        }
    }

    @Override
    public void onError() {
        // Status and download flag change at once, even when paused, so the activity allows back
        // right away. The views update only while visible; otherwise onResume shows the failure.
        mUpdateStatus = 2;
        bIsDownloading = false;
        if (!bIsOnPause) {
            stopProgress();
            mTips.setText(R.string.ding_update_failed_tips);
            mBtnRetry.setVisibility(View.VISIBLE);

            mBack.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Retry first reads the box battery through BoxManager's service. A level of 30 or more
        // starts the update, a lower level shows a toast and starts nothing.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadBatteryInfoOrderCommand readBatteryInfoOrderCommand =
                        new ReadBatteryInfoOrderCommand(1,
                                new BaseCommand.CommandListener<BoxBatteryInfo>() {

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(BoxBatteryInfo data) {
                                        int batteryLevel = data.getInBatteryLevel();
                                        if (!(batteryLevel < LOW_BATTERY_VALUE)) {
                                            startUpdate();
                                        } else {
                                            DingToast.show(R.string.ding_low_battery_update);
                                        }
                                    }

                                    @Override
                                    public void onFail(int reason) {
                                        // A failed battery read does not block; the update starts
                                        // anyway.
                                        startUpdate();
                                    }
                                });

                BoxManager.getInstance(getActivity())
                        .getBoxService()
                        .invokeCommand(readBatteryInfoOrderCommand);

            }
        });

    }

    private void startProgress() {
        // isAdded guards the getActivity calls. Both drawables switch to the spinning circle, and
        // stopProgress switches them back to ding_update_progress_bg.
        if (isAdded()) {
            mProgressBar.setIndeterminateDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ding_progress_circle));
            mProgressBar.setProgressDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ding_progress_circle));
        }
    }

    // start update.
    private void startUpdate() {
        // Null when initData found no box or firmware, so retry clicks then have no effect.
        if (updatePresenter == null) {
            return;
        }
        // The flag is set before the presenter call so back is blocked from the start. Resetting
        // the status to 0 clears an earlier failure.
        bIsDownloading = true;
        mUpdateStatus = 0;
        startProgress();
        mBtnRetry.setVisibility(View.GONE);
        mBack.setVisibility(View.GONE);

        mTips.setText(R.string.ding_is_update);

        updatePresenter.update(resCheckBoxFirmware.getFirmWareUrl(), resCheckBoxFirmware.getFirmWareMd5());
    }

    private void stopProgress() {
        if (isAdded()) {
            mProgressBar.setIndeterminateDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ding_update_progress_bg));
            mProgressBar.setProgressDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ding_update_progress_bg));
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

        // Replays a result that arrived during the pause. Status 1 shows the toast and finishes
        // through updateSuccess; status 2 restores the failed view and stops the indeterminate
        // animation.
        if (mUpdateStatus == 1 && bIsOnPause) {
            DingToast.newSuccessToast(2,
                    getString(R.string.ding_update_success), 300).show();
            updateSuccess();
        } else if (mUpdateStatus == 2 && bIsOnPause) {
            mProgressBar.setIndeterminate(false);
            mTips.setText(R.string.ding_update_failed_tips);
            mBtnRetry.setVisibility(View.VISIBLE);

            mBack.setVisibility(View.VISIBLE);
        }

        bIsOnPause = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the presenter's DFU listener whenever the fragment starts and a presenter
        // exists; the matching unregister is in onDestroy.
        if (updatePresenter!=null) {
            updatePresenter.registerDfuListener();
        }
    }

    @Override
    public void onSuccess() {
        // The target version is stored as a tenfold integer string keyed by the box's simple
        // address. "2.5" gives 2.5f × 10 = 25, stored as "25"; the cast truncates, so "2.57" also
        // gives 25. An empty value skips the write, and a non-numeric one makes Float.valueOf
        // throw NumberFormatException.
        if (!TextUtils.isEmpty(resCheckBoxFirmware.getTargetVer())) {
            float ver = Float.valueOf(resCheckBoxFirmware.getTargetVer());
            int hwVer = (int) (ver * 10);
            String hw_ver = String.valueOf(hwVer);
            DeviceInfoDBController.getInstance(getActivity()).updateFirmwareVersionByHwid(hw_ver, boxInfo.getSimpleBoxAddress());
            Log.d(TAG, "onSuccess: configInfo:" + DeviceInfoDBController.getInstance(getActivity()).getInfoByHwid(boxInfo.getSimpleBoxAddress()).toString());
        }
        // When visible, the update finishes now. When paused, status 1 defers the toast and the
        // finish to onResume, and bIsDownloading stays true until then, so back remains blocked.
        if (!bIsOnPause) {
            mTips.setText(R.string.ding_update_success_tips);
            DingToast.newSuccessToast(2,
                    getString(R.string.ding_update_success), 300).show();
            updateSuccess();
        } else {
            // finished while paused; handled in onResume
            mUpdateStatus = 1;
        }
    }

    // update successful
    private void updateSuccess() {
        // Cleared before onBackPressed below because DingUpdateActivity ignores back while this
        // flag is true; otherwise the screen would stay open.
        bIsDownloading = false;

        // Runs before the activity closes, since DingUpdateActivity.onDestroy checks
        // BoxHelper.isLasted() to decide on the cancel broadcast.
        BoxHelper.setUpdateLasted();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                new Intent("com.evrodor.dingbox.utils.VersionHelper_update_success"));
        getActivity().onBackPressed();
    }

    /**
     * The status callbacks from here to the end are overridden as no-ops.
     */
    @Override
    public void showBTOpen() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showDeviceNoConnect() {

    }
}
