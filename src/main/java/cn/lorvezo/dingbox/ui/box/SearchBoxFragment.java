/*
 * Finds a nearby box over Bluetooth LE and routes the user to the matching screen. initData reads
 * an optional "mac" argument and checks permissions, then checkBleAndScan makes sure Bluetooth is
 * on before startScan runs a device scan. Scan results first go to findBoundBox, which looks up
 * locally bound boxes; a hit opens the box home screen, and otherwise CheckBoxStatusProcesser
 * decides between the bind screen, a box list or a failure message. Request code 11 is shared by
 * the permission request and the Bluetooth-enable request, and both result paths lead back to
 * scanning. The macAddress field is shared state that several steps read and rewrite.
 */
package cn.lorvezo.dingbox.ui.box;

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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.boxble.modle.BTDevice;
import cn.lorvezo.boxble.order.command.ScanDevicesCommand;
import cn.lorvezo.boxble.utils.BLESupportChecker;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.processer.CheckBoxStatusProcesser;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchBoxFragment extends BaseFragment {
    private TextView retryButton;
    View searchLayout;
    View searchFailureLayout;
    TextView exceptionText;
    View exceptionLayout;
    private View topBar;
    private ImageView backButton;
    private TextView titleText;
    /**
     * Target box address. It starts empty, is replaced by the "mac" argument in initData (which
     * may be null), is normalised in onDevicesFound, and may be filled in by onResult when only
     * one box comes back.
     */
    String macAddress = "";

    public SearchBoxFragment() {
    }

    /**
     * Only onDevicesFound and onError act on results. Every UI change goes through
     * showSearchResultMessage or a fragment replacement, so these callbacks do not have to arrive
     * on the main thread.
     */
    final void startScan() {
        ScanDevicesCommand command = new ScanDevicesCommand(new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
            @Override
            public void onScanUpdate(Object res) {

            }

            @Override
            public void onDeviceFound(BTDevice res) {

            }

            @Override
            public void onDevicesFound(List<BTDevice> devices) {
                // A null or empty device list is treated like a scan error and shows the retry
                // message.
                if (devices != null && !devices.isEmpty()) {
                    // A box already bound in the local database takes priority: the home screen
                    // opens, this activity finishes, and no status check runs.
                    BoxInfo boundBox = findBoundBox(devices);
                    if (boundBox != null) {
                        openBoxHome(boundBox);
                    } else {
                        // An address without ':' is passed through Utils.formatMacAddress, and an
                        // address that already has ':' is kept as it is. Null and empty both
                        // become "", so the later isEmpty and equals checks behave the same way
                        // for either.
                        if (!TextUtils.isEmpty(macAddress)) {
                            if (!macAddress.contains(":")) {
                                macAddress = Utils.formatMacAddress(macAddress);
                            }
                        } else {
                            macAddress = "";
                        }
                        checkBoxStatus(devices, macAddress);
                    }
                } else {
                    showSearchResultMessage(true, getString(R.string.ding_check_retry_title));
                }
            }

            @Override
            public void onError(int error) {
                showSearchResultMessage(true, getString(R.string.ding_check_retry_title));
            }

            @Override
            public void onComplete() {

            }
        });
        BoxManager.getInstance(getActivity()).getService().execute(command);
    }

    /**
     * Despite the name, this returns the result of the permission check; a false result makes
     * initData request the location permissions.
     */
    private boolean isBleSupported() {
        return BLESupportChecker.checkPermissions(getActivity());
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).goBack();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showSearchResultMessage hides the searching layout, so it has to be shown again
                // before rescanning.
                searchLayout.setVisibility(View.VISIBLE);
                searchFailureLayout.setVisibility(View.GONE);
                startScan();
            }
        });
    }

    /**
     * Any "lorvezo.intent.action.search" broadcast restarts the Bluetooth check and scan while
     * this fragment is registered.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("lorvezo.intent.action.search")) {
                checkBleAndScan();
            }
        }
    };
    /**
     * Registered in initData and unregistered in onDestroy; the unregister call is inside a try
     * block there, so a failure does not stop the rest of the cleanup.
     */
    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter("lorvezo.intent.action.search");
        getActivity().registerReceiver(searchReceiver, filter);
    }

    private void unregisterSearchReceiver() {
        getActivity().unregisterReceiver(searchReceiver);
    }

    /**
     * Every device is looked up in the database by its simple address, and each match becomes a
     * BoxInfo with status 1, the stored token and nickname, and the device's full address. Only
     * the first match is returned, or null if there is none; for devices A, B and C where B and C
     * are stored, B's info is returned.
     */
    private BoxInfo findBoundBox(List<BTDevice> devices) {
        List<BoxInfo> boxInfos = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            BTDevice device = devices.get(i);
            ResBindBox resBindBox = BoxDBController.getInstance().queryByHwid(device.getSimpleAddress());
            if (resBindBox != null) {
                BoxInfo boxInfo = new BoxInfo();
                boxInfo.setBoxToken(resBindBox.getMboxToken());
                boxInfo.setStatus(1);
                boxInfo.setExtraInfo(device.getConfigInfo());
                boxInfo.setBoxName(resBindBox.getNickname());
                boxInfo.setBoxAddress(device.getAddress());
                boxInfos.add(boxInfo);
            }
        }

        return !boxInfos.isEmpty() ? boxInfos.get(0) : null;
    }

    private void openBoxHome(BoxInfo boxInfo) {
        BoxHomeActivity.startWithBox(getActivity(), boxInfo);
        getActivity().finish();
    }

    private void checkBoxStatus(List<BTDevice> devices, String address) {
        // The processor receives the scanned devices and the normalised target address; start()
        // begins the check and results come back through the listener.
        CheckBoxStatusProcesser processer = new CheckBoxStatusProcesser(devices, getActivity(), address);
        processer.setListener(new CheckBoxStatusProcesser.CheckDevicesStatusListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(int exceptionID, int code) {
                // A network failure shows its message with the exception layout hidden.
                showSearchResultMessage(false, getString(R.string.ding_network_exception));
            }

            @Override
            public void onResult(List<BoxInfo> boxList) {
                // With no target address and exactly one box, that box's address becomes the
                // target, so it goes straight to the bind or "already bound" screen instead of a
                // one-item list. The field keeps this value, so a later retry targets the same
                // box.
                if (boxList != null && boxList.size() == 1 && TextUtils.isEmpty(macAddress)) {
                    macAddress = boxList.get(0).getBoxAddress();
                    Log.d(className, "只有一个药盒地址=" + macAddress);
                }
                if (!TextUtils.isEmpty(macAddress)) {
                    // The first box whose address equals the target decides the outcome: a status
                    // other than 1 opens the bind screen, and status 1 shows the "already bound"
                    // message. If no box matches, the retry message is shown.
                    for (BoxInfo boxInfo : boxList) {
                        if (boxInfo.getBoxAddress().equals(macAddress)) {
                            if (boxInfo.getStatus() != 1) {
                                showBindFragment(boxInfo);
                            } else {
                                showSearchResultMessage(false, getString(R.string.ding_box_binded));
                            }
                            return;
                        }
                    }
                    showSearchResultMessage(true, getString(R.string.ding_check_retry_title));
                    return;
                } else {
                    // With no target address, a non-empty result opens the list screen; a null or
                    // empty result shows the retry message.
                    if (boxList != null && !boxList.isEmpty()) {
                        showBoxList(boxList);
                    } else {
                        showSearchResultMessage(true, getString(R.string.ding_check_retry_title));
                    }
                }
            }
        });
        processer.start();
    }

    /**
     * flag only controls whether the exception layout is visible. The message text is set and the
     * failure layout replaces the searching layout either way, posted to the UI thread because
     * callers run inside scan or processor callbacks.
     */
    private void showSearchResultMessage(final boolean flag, final String str) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag) {
                    exceptionLayout.setVisibility(View.VISIBLE);
                } else {
                    exceptionLayout.setVisibility(View.GONE);
                }
                exceptionText.setText(str);
                searchLayout.setVisibility(View.GONE);
                searchFailureLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showBindFragment(BoxInfo boxInfo) {
        BaseFragment fragment = BoxBindFragment.newInstance(boxInfo, true);
        replaceFragment(R.id.ding_searchbindactivity_framelayout, fragment);
    }

    private void showBoxList(List<BoxInfo> boxList) {
        BaseFragment fragment = BoxListFragment.newInstance(boxList);
        replaceFragment(R.id.ding_searchbindactivity_framelayout, fragment);
    }

    /**
     * The address is stored under "mac", the key initData reads back.
     */
    public static SearchBoxFragment newInstance(String address) {
        SearchBoxFragment fragment = new SearchBoxFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mac", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * When Bluetooth is off, an enable request is sent with code 11; onActivityResult picks up
     * that result.
     */
    final void checkBleAndScan() {
        if (BLESupportChecker.isBluetoothEnabled()) {
            startScan();
        } else {
            BLESupportChecker.requestBluetoothEnable(getActivity(), 11);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_search_box;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scan restarts on any result for code 11, whatever the resultCode.
        if (requestCode == 11) {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 11) {
            // Only the first grant result is checked, which belongs to ACCESS_FINE_LOCATION as
            // ordered in initData's request. On success the flow goes through the Bluetooth check
            // again.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkBleAndScan();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a BaseBLEActivity host is told about this fragment; any other host is left alone.
        if (context instanceof BaseBLEActivity) {
            ((BaseBLEActivity) context).attachFragment(this);
        }
    }

    @Override
    public void initViews(View fragmentView) {
        topBar = fragmentView.findViewById(R.id.rl_topbar);
        backButton = (ImageView) fragmentView.findViewById(R.id.iv_back);
        searchLayout = fragmentView.findViewById(R.id.layout_search);
        searchFailureLayout = fragmentView.findViewById(R.id.layout_search_failure);
        retryButton = (TextView) fragmentView.findViewById(R.id.btn_retry);
        titleText = (TextView) fragmentView.findViewById(R.id.tv_title);
        exceptionText = (TextView) fragmentView.findViewById(R.id.tv_exception);
        exceptionLayout = fragmentView.findViewById(R.id.layout_exception);
        bindClickListeners();
        topBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        titleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        titleText.setText(getString(R.string.ding_find_box));
    }

    /**
     * The receiver is registered before scanning so that search broadcasts work throughout the
     * permission flow. The arguments are read before any scan because the scan and status
     * callbacks depend on macAddress.
     */
    @Override
    public void initData() {
        registerSearchReceiver();
        Bundle bundle = getArguments();
        if (bundle != null) {
            macAddress = bundle.getString("mac");
        }
        if (isBleSupported()) {
            checkBleAndScan();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the BLE client so that scanning does not continue after the fragment is gone.
        // Exceptions from either call are caught and printed.
        super.onDestroy();
        try {
            unregisterSearchReceiver();
            BoxManager.getInstance(getActivity()).getService().getBleClient().stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
