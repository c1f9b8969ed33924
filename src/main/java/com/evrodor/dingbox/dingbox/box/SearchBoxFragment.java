/*
 * Finds a box over Bluetooth and routes the user to the right binding step, starting from raw
 * barcode text that may carry a MAC and IMEI. initData parses the arguments, then checks location
 * permission and Bluetooth before findBox scans. A scanned device found in the local bind table
 * opens the home screen; otherwise CheckBoxStatusProcessor reports box status and the fragment
 * opens a list, a bind fragment, a forced update, a GPRS server bind, or the failure layout with
 * retry. A GPRS bind is followed by a Handler loop that polls the server every DELAY_TIME until
 * bound; onDestroy stops the loop, receiver, scan and requests.
 */
package com.evrodor.dingbox.dingbox.box;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.order.command.ScanDevicesCommand;
import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.NetErrorSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.boxprocessor.CheckBoxStatusProcessor;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * <pre>
 *     desc   : 自动搜索绑定界面
 * </pre>
 */
public class SearchBoxFragment extends BaseFragment {

    /**
     * Broadcast action that restarts the search through starFindBox; the receiver is registered in
     * initData and unregistered in onDestroy.
     */
    public static final String ACTION_REFRESH_SEARCH = "lorvezo.intent.action.search";
    private static final String TAG = "SearchBoxFragment";

    /**
     * 轮询间隔时间.
     */
    private static final long DELAY_TIME = 5 * 1000;
    /**
     * Message code that the Handler maps to checkBindStatus, so each delayed message is one more
     * poll of the GPRS bind status.
     */
    private static final int MSG_REFRASH_BIND_STATUS = 0;

    /**
     * 获取药盒状态.
     */
    CheckBoxStatusProcessor checkBoxStatusProcessor;
    private DingBindApi dingBoxApi;
    private View mLayoutSearch;
    private View mLayoutSearchFailure;
    private TextView mBtnRetry;
    private View mLayoutException;
    private TextView mTvExceptionTips;
    private View mTopBar;
    private ImageView mBack;
    private TextView mTvTitle;
    private TextView mTvSearchTips;
    /**
     * Empty means no particular box is targeted. It is filled from the barcode in initData, or
     * from the only reported box in onSuccess, and may be normalized to colon form in findBox.
     */
    private String mMac = "";
    private String mImei = "";

    /**
     * Both subscriptions are kept so onDestroy can cancel a bind or poll request still in flight.
     */
    private Subscription subBindBox;
    private Subscription subGetBindStatus;

    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRASH_BIND_STATUS:
                    checkBindStatus();
                    break;
            }
        }
    };

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_REFRESH_SEARCH)) {
                starFindBox();
            }
        }
    };

    /**
     * 轮询GPRS是否被绑定，如果绑定则关闭页面
     */
    private void checkBindStatus() {
        subGetBindStatus = getDingBoxApi()
                .gprsBindBox(mMac, BoxInfoUtil.getGPRSBindAction2())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetErrorSubscriber<BaseResponse>() {
                    @Override
                    public void handleData(BaseResponse baseResponse) {
                        int code = baseResponse.getCode();
                        // Success leaves for the home screen, "not bound" schedules the next poll
                        // after DELAY_TIME, and any other code ends polling with no change on
                        // screen.
                        if (code == BoxInfoUtil.getNetCodeSuccess()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBack.setVisibility(View.VISIBLE);
                                    HomeActivity.launch(getActivity());
                                    getActivity().finish();
                                }
                            });
                        } else if (code == BoxInfoUtil.getNetCodeGprsNotBind()) {
                            // 尚未绑定，延迟后再次查询
                            Message msg = new Message();
                            msg.what = MSG_REFRASH_BIND_STATUS;
                            mHandler.sendMessageDelayed(msg, DELAY_TIME);
                        }
                    }

                    @Override
                    public void finallyHandle() {

                    }
                });
    }

    /**
     * A GPRS box is bound by the server; once it accepts, the bind status is polled.
     */
    private void bindGprsBox() {
        // Uses the same endpoint as checkBindStatus but with the first bind action; "already
        // bound" is accepted like success because the poll that follows confirms the final state.
        subBindBox = getDingBoxApi()
                .gprsBindBox(mMac, BoxInfoUtil.getGPRSBindAction1())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetErrorSubscriber<BaseResponse>() {
                    @Override
                    public void handleData(BaseResponse baseResponse) {
                        int code = baseResponse.getCode();
                        if (code == BoxInfoUtil.getNetCodeSuccess()
                                || code == BoxInfoUtil.getNetCodeGprsHasBinded()) {
                            checkBindStatus();
                        } else {
                            goErrorPage();
                        }
                    }

                    @Override
                    public void finallyHandle() {

                    }
                });
    }

    /**
     * 获取绑定状态
     *
     * @param devices    备选设备
     * @param formateMac 格式化的Mac，不绑定mac时为“”,格式XX:XX:XX:XX:XX:XX
     */
    @SuppressWarnings("ConstantConditions")
    private void checkBoxStatus(final List<BTDevice> devices, final String formateMac) {
        // Kept in a field so onDetach can release it if the fragment leaves before the callbacks
        // arrive.
        checkBoxStatusProcessor = new CheckBoxStatusProcessor(devices, getActivity(), formateMac);
        checkBoxStatusProcessor.setListener(new CheckBoxStatusProcessor.CheckDevicesStatusListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(List<BoxInfo> boxInfos) {
                Log.d(TAG, "onSuccess: " + isAdded());
                // Callbacks can arrive after the fragment is detached, when getActivity would no
                // longer give a usable host, so they are dropped.
                if (!isAdded()) {
                    return;
                }
                // With no MAC from the barcode and exactly one box reported, its address is
                // adopted so the block below treats it as the target; two or more boxes with no
                // MAC go to the list page instead.
                if (boxInfos != null && boxInfos.size() == 1 && TextUtils.isEmpty(mMac)) {
                    mMac = boxInfos.get(0).getBoxAddress();
                    Log.d(TAG, "只有一个药盒地址=" + mMac);
                }
                // 有指定的mac时，只处理该mac对应的药盒
                if (!TextUtils.isEmpty(mMac)) {
                    for (BoxInfo info : boxInfos) {
                        if (info.getBoxAddress().equals(mMac)) {
                            // Status 1 leads to the failure page; matchBindBox gives the same
                            // value to boxes found in the local bind table.
                            if (info.getStatus() == 1) {
                                goErrorPage();
                            } else {
                                goBoxConnectPage(info);
                            }
                            return;
                        }
                    }
                    // A targeted MAC that matches no reported box address is a failure, even when
                    // other boxes were found.
                    goErrorPage();
                    return;
                }
                if (boxInfos != null && !boxInfos.isEmpty()) {
                    goBoxListPage(boxInfos);
                } else {
                    goErrorPage();
                }
            }

            @Override
            public void onFail(int errorCode, int msgId) {
                if (!isAdded()) {
                    return;
                }
                goErrorPage();
            }
        });
        checkBoxStatusProcessor.start();
    }

    /**
     * 检查权限
     */
    private boolean checkPermission() {

        if (BLESupportChecker.checkPermission(getActivity())) {
            return true;
        }
        return false;
    }

    /**
     * 扫描蓝牙设备
     */
    private void findBox() {
        // Only the list form of onSuccess and onFail act; the start, progress and object callbacks
        // are left empty.
        ScanDevicesCommand scanDevicesCommand = new ScanDevicesCommand(
                new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void progress(BTDevice device) {

                    }

                    @Override
                    public void onSuccess(Object object) {

                    }

                    @Override
                    public void onSuccess(List<BTDevice> btDeviceList) {
                        if (btDeviceList == null || btDeviceList.isEmpty()) {
                            goErrorPage();
                            return;
                        }

                        // A device already in the local bind table wins over any status check, so
                        // no further processing runs for a known box.
                        BoxInfo boxInfo = matchBindBox(btDeviceList);
                        if (boxInfo != null) {
                            goHomePage(boxInfo);
                        } else {//未匹配到已绑定的
                            if (!TextUtils.isEmpty(mMac)) {
                                // 不带冒号的mac转换为标准格式
                                if (!mMac.contains(":")) {
                                    mMac = DeviceUtil.getMacAddress(mMac);
                                }
                            } else {
                                mMac = "";
                            }
                            checkBoxStatus(btDeviceList, mMac);
                        }
                    }

                    @Override
                    public void onFail(int errorCode) {
                        goErrorPage();
                    }
                });
        // The scan runs on the shared BoxManager service, which onDestroy also uses to stop
        // scanning.
        BoxManager.getInstance(getActivity())
                .getBoxService()
                .invokeCommand(scanDevicesCommand);
    }

    /**
     * Created lazily once and reused by both the bind request and every poll.
     */
    private DingBindApi getDingBoxApi() {
        if (dingBoxApi == null) {
            dingBoxApi = new AuthRetrofitFactory(getActivity())
                    .create()
                    .create(DingBindApi.class);
        }
        return dingBoxApi;
    }

    /**
     * 进入 药盒连接页面
     *
     * @param boxInfo 药盒信息
     */
    private void goBoxConnectPage(BoxInfo boxInfo) {
        // Firmware older than 9 is checked first, so an old GPRS box gets the forced update rather
        // than the server bind.
        if (boxInfo != null && boxInfo.getExtraInfo().getFirmwareVersion() < 9) {
            ForceUpdateActivity.launch(getActivity(), boxInfo);
        } else if (boxInfo != null && boxInfo.getExtraInfo().getPid() == DingBoxConfig.DING_PID_TYPE_GPRS) {
            // bindGprsBox sends mMac, not this box's address; on the onSuccess path they are equal
            // because the box was matched on mMac.
            bindGprsBox();
        } else {
            // Other boxes continue in BoxBindFragment, placed in the activity's search container.
            addFragment(R.id.ding_searchbindactivity_framelayout,
                    BoxBindFragment.newInstance(boxInfo, true));
        }
    }

    /**
     * 进入 药盒列表页面
     *
     * @param clouds 匹配的药盒
     */
    private void goBoxListPage(List<BoxInfo> clouds) {
        addFragment(R.id.ding_searchbindactivity_framelayout,
                BoxListFragment.newInstance(clouds));
    }

    private void goErrorPage() {
        // Wrapped in runOnUiThread so it can be called from any of the scan, processor or network
        // callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutSearch.setVisibility(View.GONE);
                mLayoutSearchFailure.setVisibility(View.VISIBLE);
            }
        });
    }

    private void goHomePage(BoxInfo boxInfo) {
        // Opens the home screen with a data refresh; the matched box itself is not passed on.
        HomeActivity.launchRefreshData(getContext());
    }

    /**
     * 匹配已经绑定的盒子
     *
     * @param foundBTDevices 发现的蓝牙设备
     */
    private BoxInfo matchBindBox(List<BTDevice> foundBTDevices) {
        // Each scanned device whose hwid has a stored bind record becomes a BoxInfo with status 1,
        // with token and nickname from the record and extra info and address from the scan. Only
        // the first is returned, so with two bound devices in range the earlier one in scan order
        // wins.
        List<BoxInfo> bindBoxes = new ArrayList<>();
        for (int i = 0; i < foundBTDevices.size(); i++) {
            BTDevice device = foundBTDevices.get(i);
            ResBindBox bindBoxDevice =
                    BoxDBController
                            .getInstance(getActivity())
                            .getBindBoxDeviceByHwid(device.getHwid());

            if (bindBoxDevice != null) {
                BoxInfo box = new BoxInfo();
                box.setBoxToken(bindBoxDevice.getMboxToken());
                box.setStatus(1);
                box.setExtraInfo(device.getInfo());
                box.setBoxName(bindBoxDevice.getNickname());
                box.setBoxAddress(device.getAddress());
                bindBoxes.add(box);
            }
        }
        if (!bindBoxes.isEmpty()) {
            return bindBoxes.get(0);
        } else {
            return null;
        }
    }

    /**
     * The raw barcode text is stored under the shared bundle key and parsed later in initData.
     */
    public static SearchBoxFragment newInstance(String content) {
        SearchBoxFragment fragment = new SearchBoxFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BoxInfoUtil.getBundleBarcodeData(), content);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void registerRceiver() {
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_SEARCH);
        getActivity().registerReceiver(mRefreshReceiver, filter);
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
                mLayoutSearch.setVisibility(View.VISIBLE);
                mLayoutSearchFailure.setVisibility(View.GONE);
                findBox();
            }
        });
    }

    /**
     * Request code 11 is shared with the permission request; onActivityResult runs findBox for 11
     * whatever the user answered.
     */
    private void starFindBox() {
        if (BLESupportChecker.checkBlueToothEnable()) {
            findBox();
        } else {
            BLESupportChecker.startRequestBlueToothEnable(getActivity(), 11);
        }
    }

    private void unRegisterReceiver() {
        getActivity().unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_search_box;
    }

    @Override
    public void initData() {
        // Registered before parsing so a refresh broadcast can restart the search as soon as the
        // fragment is set up.
        registerRceiver();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String content = bundle.getString(BoxInfoUtil.getBundleBarcodeData());
            if (!TextUtils.isEmpty(content)) {
                // Form "MAC:<m>;<x>;IMEI:<i>": the first ';' field split on ':' gives the MAC, and
                // the third gives the IMEI. Example "MAC:m;x;IMEI:i" gives mMac "m" and mImei "i";
                // a missing third field leaves mImei empty.
                if (content.startsWith("MAC:")) {
                    String[] split = content.split(";");
                    String[] macField = split[0].split(":");
                    if (macField.length > 1) {
                        mMac = macField[1];
                    }
                    if (content.contains("IMEI") && split.length > 2) {
                        String[] imeiField = split[2].split(":");
                        if (imeiField.length > 1) {
                            mImei = imeiField[1];
                        }
                    }

                } else {
                    // Underscore form: three parts take the MAC from the third part before any
                    // '&', e.g. "a_b_m&q" gives "m"; four parts take the MAC from the third and
                    // the IMEI from the fourth before '&', e.g. "a_b_m_i&q" gives "m" and "i".
                    // Other counts leave both empty and the search runs untargeted.
                    String[] split = content.split("_");
                    if (split.length == 3) {
                        mMac = split[2].split("&")[0];
                    } else if (split.length == 4) {
                        mMac = split[2];
                        mImei = split[3].split("&")[0];
                    }
                }
            }
        }
        /*如果有Mac address*/
        mTvSearchTips.setText(getString(TextUtils.isEmpty(mMac) ? R.string.ding_finding_tips : R.string.ding_binding_tips));
        // BLE scanning needs location permission; without it the request below is answered in
        // onRequestPermissionsResult under code 11.
        if (checkPermission()) {
            starFindBox();
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
        }

    }

    @Override
    public void initViews(View view) {
        // initData writes to mTvSearchTips, so these lookups must have run before it.
        mTopBar = view.findViewById(R.id.rl_topbar);
        mBack = (ImageView) view.findViewById(R.id.iv_back);

        mLayoutSearch = view.findViewById(R.id.layout_search);
        mLayoutSearchFailure = view.findViewById(R.id.layout_search_failure);
        mBtnRetry = (TextView) view.findViewById(R.id.btn_retry);

        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvExceptionTips = (TextView) view.findViewById(R.id.tv_exception);
        mLayoutException = view.findViewById(R.id.layout_exception);
        mTvSearchTips = (TextView) view.findViewById(R.id.add_box_tv_tips1);

        setClickListener();

        mTopBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        mBack.setImageResource(R.drawable.ding_back_selector);
        mTvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_textcolor_black_style2));
        mTvTitle.setText(getString(R.string.ding_find_box));
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 11 here comes from the Bluetooth enable request; the scan runs whatever
            // resultCode says.
            case 11:
                findBox();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Lets a BLE host activity keep a reference to this fragment, presumably to forward
        // Bluetooth and network state to the show callbacks below.
        if (context instanceof BaseBLEActivity) {
            ((BaseBLEActivity) context).setFragment(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every pending message stops the GPRS poll loop; any poll request still in
        // flight is cancelled below.
        mHandler.removeCallbacksAndMessages(null);
        // Any exception, such as unregistering a receiver that was never registered, is printed
        // and skips the remaining cleanup steps in this block.
        try {
            unRegisterReceiver();
            BoxManager.getInstance(getActivity())
                    .getBoxService().getBleManager()
                    .stopScanDevices();
            if (subBindBox != null && !subBindBox.isUnsubscribed()) {
                subBindBox.unsubscribe();
            }
            if (subGetBindStatus != null && !subGetBindStatus.isUnsubscribed()) {
                subGetBindStatus.unsubscribe();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        if (null != checkBoxStatusProcessor) {
            // Releases the status processor so its work does not outlive the host.
            checkBoxStatusProcessor.release();
        }
        super.onDetach();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case 11:
                // Only the first result, fine location, is checked; a denial leaves the search
                // layout shown without starting a scan or showing the failure page.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    starFindBox();
                }
        }

    }

    /**
     * These state callbacks from the base class take no action in this fragment.
     */
    @Override
    public void showDeviceNoConnect() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showBTOpen() {

    }

}
