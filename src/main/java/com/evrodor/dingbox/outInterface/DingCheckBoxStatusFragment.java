/*
 * Finds a box over Bluetooth and decides whether to bind it. initData parses an optional barcode
 * string into a MAC, requests location permission and starts a scan once Bluetooth is on; a
 * broadcast on ACTION_REFRESH_SEARCH restarts the same path. If a scanned box is already in the
 * local bound-box table, the activity closes. Otherwise CheckBoxStatusProcessor reports box
 * statuses, and the entry whose address equals the barcode MAC either opens DingBindBoxFragment or
 * shows the already-bound message. Failures land on a retry page whose button rescans.
 */
package com.evrodor.dingbox.outInterface;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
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
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.boxprocessor.CheckBoxStatusProcessor;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class DingCheckBoxStatusFragment extends BaseFragment {
    private static final String TAG = "CheckBoxStatusFragment";

    /**
     * Any broadcast with this action reruns the Bluetooth check and scan, without rechecking
     * permission.
     */
    public static final String ACTION_REFRESH_SEARCH = "lorvezo.intent.action.search";

    private ImageView mBack;
    private TextView mBtnRetry;
    private TextView mTvExceptionTips;
    private View mLayoutSearchFailure;
    private View mLayoutSearch;
    private TextView mTvTitle;
    private TextView mTvSearchTips;
    /**
     * Filled from the barcode in initData and normalised in findBox. An empty value means an
     * automatic search with no barcode.
     */
    private String mMac = "";
    private String mImei = "";
    private View mTopBar;
    private View mLayoutException;

    /**
     * Kept as a field so onDetach can release the processor created by the last status check.
     */
    CheckBoxStatusProcessor checkBoxStatusProcessor;

    /**
     * Registered in initData and unregistered in onDestroy.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_REFRESH_SEARCH)) {
                starFindBox();
            }
        }
    };

    /**
     * Bundle key for the raw barcode string passed to newInstance; the value may be absent.
     */
    public static final String TAG_BARCODE_DATA = "barcodeDate";

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_check_box_status;
    }

    @Override
    public void initData() {

        registerRceiver();
        Bundle data = getArguments();
        if (data != null) {
            String barcodeData = data.getString(TAG_BARCODE_DATA);
            if (!TextUtils.isEmpty(barcodeData)) {
                // Fields are split on ';' and each value is the text after the first ':' of its
                // field. For example, "MAC:A1B2C3;x:y;IMEI:99" gives mMac "A1B2C3"; only the part
                // between the first and second colon is kept, and a field with no colon leaves the
                // value empty.
                String[] strings = barcodeData.split(";");
                String[] macField = strings[0].split(":");
                if (macField.length > 1) {
                    mMac = macField[1];
                }
                // The IMEI is read from field 2 only when the whole string contains IMEI and has
                // at least three fields. For the example above, mImei becomes "99".
                if (barcodeData.contains("IMEI") && strings.length > 2) {
                    String[] imeiField = strings[2].split(":");
                    if (imeiField.length > 1) {
                        mImei = imeiField[1];
                    }
                }
            }
        }

        // The tip text depends on whether a barcode MAC was found.
        mTvSearchTips.setText(getString(
            TextUtils.isEmpty(mMac) ? R.string.ding_finding_tips : R.string.ding_binding_tips));

        // Without permission, the scan starts later from onRequestPermissionsResult, and only if
        // the first requested permission is granted.
        if (checkPermission()) {
            starFindBox();
        } else {
            requestPermissions(
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                }, 11);
        }
    }

    private boolean checkPermission() {
        return BLESupportChecker.checkPermission(getActivity());
    }

    private void starFindBox() {
        // When Bluetooth is off, the enable request uses request code 11. onActivityResult then
        // scans whatever the result code is.
        if (BLESupportChecker.checkBlueToothEnable()) {
            findBox();
        } else {
            BLESupportChecker.startRequestBlueToothEnable(getActivity(), 11);
        }
    }

    private void registerRceiver() {
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_SEARCH);
        getActivity().registerReceiver(mRefreshReceiver, filter);
    }

    @Override public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 11 is shared with the Bluetooth enable request. Only grantResults[0], the
        // fine-location result, is checked; a denial leaves the search screen without a scan.
        if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                starFindBox();
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            findBox();
        }
    }

    private void findBox() {

        // Only the list form of onSuccess and onFail act here. Both return early once the fragment
        // is detached, since getString and the view updates need an attached fragment.
        ScanDevicesCommand cmd =
            new ScanDevicesCommand(new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
                @Override public void onStart() {

                }

                @Override public void progress(BTDevice btDevice) {

                }

                @Override public void onSuccess(List<BTDevice> resultData) {
                    if (!isAdded()) {
                        return;
                    }
                    // A null or empty result goes to the retry page with the full exception
                    // layout.
                    if (resultData == null || resultData.isEmpty()) {
                        goErrorPage(true, getString(R.string.ding_check_retry_title));
                        return;
                    }
                    // A scanned box recorded in the local bound-box table closes the activity
                    // before any barcode comparison.
                    BoxInfo boxInfo = matchBindBox(resultData);
                    //本次手动查找包含已绑定设备
                    if (boxInfo != null) {
                        alreadyBound(boxInfo);
                        return;
                    }
                    //否则，进行激活设备操作
                    //如果没有mac地址，就是自动查找，置为空；否则为二维码扫描，转换mac地址格式。
                    if (TextUtils.isEmpty(mMac)) {
                        mMac = "";
                    } else {
                        // A MAC without colons is converted by DeviceUtil.getMacAddress; a MAC
                        // already containing ':' is kept unchanged.
                        if (!mMac.contains(":")) {
                            mMac = DeviceUtil.getMacAddress(mMac);
                        }
                    }
                    checkBoxStatus(resultData, mMac);
                }

                @Override public void onSuccess(Object data) {

                }

                @Override public void onFail(int errorCode) {
                    if (!isAdded()) {
                        return;
                    }
                    goErrorPage(true, getString(R.string.ding_check_retry_title));
                }
            });
        BoxManager.getInstance(getActivity()).getBoxService().invokeCommand(cmd);
    }

    private void setClickListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Retry switches back to the search view and rescans directly, without checking permission
        // or Bluetooth again.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mLayoutSearch.setVisibility(View.VISIBLE);
                mLayoutSearchFailure.setVisibility(View.GONE);
                findBox();
            }
        });
    }

    /**
     * Closes the host activity; the boxInfo argument is not read.
     */
    private void alreadyBound(BoxInfo boxInfo) {
        getActivity().finish();
    }

    private void goBoxConnectPage(BoxInfo boxInfo) {
        // Hands the matched box to DingBindBoxFragment, which binds it or resets it first
        // according to its status.
        addFragment(R.id.fragment_container, DingBindBoxFragment.newInstance(boxInfo));
    }

    private void checkBoxStatus(List<BTDevice> boxInfo, final String barcodeDate) {

        // Each call builds a new processor and overwrites the field, so onDetach releases only the
        // latest one.
        checkBoxStatusProcessor = new CheckBoxStatusProcessor(boxInfo,
            getActivity(), barcodeDate);
        checkBoxStatusProcessor.setListener(
            new CheckBoxStatusProcessor.CheckDevicesStatusListener() {
                @Override public void onStart() {
                }

                @Override public void onSuccess(List<BoxInfo> resultData) {

                    // Results are matched only against a barcode MAC, so an automatic search with
                    // an empty mMac matches none. The comparison uses the normalised MAC from
                    // findBox, so it must be in the same format as getBoxAddress. If nothing
                    // matches, the retry page is shown.
                    if (!isAdded()) {
                        return;
                    }

                    // The first entry with a matching address decides the outcome. Status 1 shows
                    // the already-bound message without the full exception layout, and any other
                    // status opens the bind page.
                    for (BoxInfo info : resultData) {
                        if (info.getBoxAddress().equals(mMac)) {
                            if(info.getStatus()==1){
                                goErrorPage(false,
                                    getString(R.string.ding_box_binded));
                            } else{
                                goBoxConnectPage(info);
                            }
                            return;
                        }
                    }
                    goErrorPage(true, getString(R.string.ding_check_retry_title));
                }

                @Override public void onFail(int code, int subCode) {

                    if (!isAdded()) {
                        return;
                    }
                    // A processor failure shows the network message, with layout_exception hidden.
                    goErrorPage(false, getString(R.string.ding_network_exception));
                }
            });
        checkBoxStatusProcessor.start();
    }

    /**
     * Posts to the UI thread so it can be called from any callback. isDisPlayAllExceptionMsg
     * toggles layout_exception; in both cases the search layout is hidden and the failure layout
     * with the retry button is shown.
     */
    private void goErrorPage(final boolean isDisPlayAllExceptionMsg, final String exceptionString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                if (isDisPlayAllExceptionMsg) {
                    mLayoutException.setVisibility(View.VISIBLE);
                } else {
                    mLayoutException.setVisibility(View.GONE);
                }

                mTvExceptionTips.setText(exceptionString);
                mLayoutSearch.setVisibility(View.GONE);
                mLayoutSearchFailure.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up each scanned device by hwid in the local bound-box table. For each hit it builds a
     * BoxInfo with status 1 from the stored token and nickname plus the scanned info and address.
     * Only the first match in scan order is returned, and null means no scanned device is recorded
     * as bound.
     */
    private BoxInfo matchBindBox(List<BTDevice> boxInfo) {
        List<BoxInfo> matchedDevices = new ArrayList<>();
        for (int i = 0; i < boxInfo.size(); i++) {
            BTDevice device = boxInfo.get(i);
            String hwid = device.getHwid();
            ResBindBox db =
                BoxDBController.getInstance(getActivity()).getBindBoxDeviceByHwid(hwid);
            if (db != null) {
                BoxInfo serverBoxInfo = new BoxInfo();
                serverBoxInfo.setBoxToken(db.getMboxToken());
                serverBoxInfo.setStatus(1);
                serverBoxInfo.setExtraInfo(device.getInfo());
                serverBoxInfo.setBoxName(db.getNickname());
                serverBoxInfo.setBoxAddress(device.getAddress());
                matchedDevices.add(serverBoxInfo);
            }
        }
        if (!matchedDevices.isEmpty()) {
            return matchedDevices.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void initViews(View rootView) {
        mTopBar = rootView.findViewById(R.id.rl_topbar);
        mBack = (ImageView) rootView.findViewById(R.id.iv_back);

        mLayoutSearch = rootView.findViewById(R.id.layout_search);
        mLayoutSearchFailure = rootView.findViewById(R.id.layout_search_failure);
        mBtnRetry = (TextView) rootView.findViewById(R.id.btn_retry);
        mTvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        mTvExceptionTips = (TextView) rootView.findViewById(R.id.tv_exception);
        mLayoutException = rootView.findViewById(R.id.layout_exception);
        mTvSearchTips = (TextView) rootView.findViewById(R.id.add_box_tv_tips1);
        mLayoutSearchFailure.setVisibility(View.GONE);
        setClickListener();
        mTopBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        mBack.setImageResource(R.drawable.ding_back_blue_icon);
        mTvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        mTvTitle.setText(getString(R.string.ding_find_box));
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

    @Override
    public void showBTOpen() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // When the host is a BaseBLEActivity, the fragment passes itself to it through
        // setFragment.
        if (context instanceof BaseBLEActivity) {
            BaseBLEActivity baseBLEActivity = ((BaseBLEActivity) context);
            baseBLEActivity.setFragment(this);
        }
    }

    @Override public void onDetach() {
        if (checkBoxStatusProcessor != null) {
            checkBoxStatusProcessor.release();
        }
        super.onDetach();
    }

    /**
     * Unregistering and stopping the scan share one try block, so an exception from unregistering
     * skips stopScanDevices. The exception is printed, not rethrown.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        try {
            unRegisterReceiver();
            BoxManager.getInstance(getActivity()).getBoxService().getBleManager().stopScanDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unRegisterReceiver() {
        getActivity().unregisterReceiver(mRefreshReceiver);
    }

    /**
     * barcodeDate may be null or empty, in which case the fragment searches automatically.
     */
    public static DingCheckBoxStatusFragment newInstance(String barcodeDate) {
        DingCheckBoxStatusFragment fragment = new DingCheckBoxStatusFragment();
        Bundle data = new Bundle();
        data.putString(TAG_BARCODE_DATA, barcodeDate);
        fragment.setArguments(data);
        return fragment;
    }
}
