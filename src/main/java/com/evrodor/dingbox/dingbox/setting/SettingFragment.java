/*
 * Shows the settings screen for the default paired box and runs its actions. initData reads the
 * box record, binding record and plans from local databases, fills the labels and battery icon,
 * then reads the stored firmware version and asks the server whether a newer one exists. A
 * positive answer is kept as an UpdateVersion in the version prompt's view tag, which the upgrade
 * click later reads. onClick routes taps to rename, find-box, upgrade, help, unbind or back, and
 * gates most of them on a live box connection. initData writes to views bound in initViews, so
 * initViews must run first; the name-change receiver registered in initData is unregistered in
 * onDestroy.
 */
package com.evrodor.dingbox.dingbox.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.FindBoxOrderCommand;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.bean.UpdateVersion;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.database.dingboxdb.PlanDataHelper;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.base.uibase.dialog.DingAlertDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseDialogFragment;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.boxprocessor.ProcessorErrorCode;
import com.evrodor.dingbox.boxprocessor.UnBindBoxProcessor;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.net.DingSettingApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;
import com.evrodor.dingbox.util.dingbox.NetUtil;
import com.evrodor.dingbox.view.DingStatusLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SettingFragment.class.getSimpleName();

    private DingStatusLayout statusLayout;  //状态栏
    private TextView mTitle;    //标题
    private ImageView mBack;    //返回按钮

    private TextView mTvBoxName;    //盒名
    private TextView mTvBoxName2;   //顶部盒名
    private TextView mTvModel;  //型号
    private TextView mTvMac;    //mac地址
    private TextView mTvVersion;    //版本信息
    private TextView mTvVersionPrompt;   //未获取到版本
    private TextView mTvFindBox;    //找盒

    private ProgressBar mPbFindBox; //找盒Progressbar

    private ImageView mBatteryImg;  //电量
    private View mBtnBoxName;   //修改盒名
    private View mBtnFindBox;   //寻找盒子
    private View mBtnVersion;   //版本升级
    private View mBtnHelp;  //定心丸帮助
    private View mBtnInstruction;   //定心丸说明
    private TextView mBtnUnbind;    //解除绑定

    private DingProgressStatusDialog mAlertDialog;  //提示Progress弹窗
    private DingAlertDialog mUnBindDialog;  //解绑提示弹窗

    private BoxConfigInfo mDeviceInfo;  //盒副板本信息
    private BoxInfo mBoxInfo;   //盒信息
    private ResBindBox mResBindBox; //当前绑定的盒信息
    private BoxDBController mBoxDb; //盒数据库
    private DeviceInfoDBController mDeviceInfoDB; //副板本数据

    /**
     * Set to true in initData when the box has at least one plan with status 1; it picks which
     * warning text the unbind confirmation shows.
     */
    private boolean bIsPlan = false;    //当前是否有计划
    /**
     * Written by the find-box command callbacks: true on success, false on failure.
     */
    private boolean findBoxSuccess = false; //找盒命令是否执行成功

    private DingSettingApi mDingSettingApi; //定心丸Api
    /**
     * Holds only the firmware-check request from checkVerison, so onDestroy can cancel it before
     * its callback touches destroyed views.
     */
    private Subscription mSubscription; //基础订阅者，用于管理rxjava

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_setting;
    }

    /**
     * Reads the default box and its binding record, sets the battery icon and model and address
     * labels, loads plan state, then starts the firmware check. With no default box it shows a
     * toast, updates the status layout and returns before the name, plan and version steps.
     */
    @Override
    public void initData() {
        register(); //初始化广播接收

        //初始化数据库，获取所需的盒管理信息、绑定信息、电量信息，副板本信息
        mBoxDb = BoxDBController.getInstance(getActivity());
        mDeviceInfoDB = DeviceInfoDBController.getInstance(getActivity());
        mBoxInfo = mBoxDb.getDefaultDBBoxData();
        if (mBoxInfo != null) {
            // Both lookups are keyed by the short box address, the same key used later for plans
            // and the firmware check.
            mDeviceInfo = mDeviceInfoDB.getInfoByHwid(mBoxInfo.getSimpleBoxAddress());
            mResBindBox = mBoxDb.getBindBoxDeviceByHwid(mBoxInfo.getSimpleBoxAddress());
        }

        //初始化电量图标
        int batteryLevel = BoxInfoUtil.getBoxBatteryLevel();
        setBatteryMsg(batteryLevel);
        if (mBoxInfo != null) {
            //获取型号
            String model = mResBindBox.getHwProdId().substring(mResBindBox.getHwProdId()
                    .indexOf("_") + 1,
                    mResBindBox.getHwProdId().lastIndexOf("_"));
            //按型号在界面进行显示
            mTvBoxName.setText(getResources().getString(R.string.ding_set_name));
            // The blue product type is the default; model "29" switches to the GPRS string and
            // "28" to the blue C string.
            String modelDesc = getString(R.string.ding_product_type_blue);
            if(model.equals("29"))  //GPRS型号
                modelDesc = getString(R.string.ding_product_type_gprs);
            else if(model.equals("28")) //定心丸C
                modelDesc = getString(R.string.ding_product_type_blue_c);
            mTvModel.setText(modelDesc);
            mTvMac.setText(mBoxInfo.getBoxAddress());
        } else {
            DingToast.show(1, getString(R.string.ding_box_not_connect), 500);
            statusLayout.checkStatusNoConn(false, 2, 4);
            return;
        }
        mTvBoxName2.setText(mBoxInfo.getBoxName());

        //获取状态为1的服药计划，若存在则标记为有计划
        List<MedPlan> medPlanList = PlanDataHelper.getPlanByStatus(getActivity(),
                mBoxInfo.getSimpleBoxAddress(), 1);
        if(null != medPlanList && medPlanList.size() > 0)
            bIsPlan = true;

        // Reads the locally stored firmware version and, if one is stored, starts the server check
        // that enables or disables the upgrade button.
        readBoxVersion();   //读取盒版本并检测更新

        //状态栏初始化
        statusLayout.checkStatusNoConn(false, 2, 4);
    }

    @Override
    public void initViews(View view) {
        // Binds every view used by initData and onClick; all seven clickable views share this
        // fragment as their click listener.
        mTitle = (TextView) view.findViewById(R.id.tv_title);
        mBack = (ImageView) view.findViewById(R.id.iv_back);
        mTitle.setText(getString(R.string.ding_setting));

        statusLayout = (DingStatusLayout) view.findViewById(R.id.status_container);

        mTvBoxName = (TextView) view.findViewById(R.id.frag_setting_tv_name);
        mTvBoxName2 = (TextView) view.findViewById(R.id.frag_setting_tv_box_name);
        mTvModel = (TextView) view.findViewById(R.id.frag_setting_tv_model);
        mTvMac = (TextView) view.findViewById(R.id.frag_setting_tv_mac);
        mTvVersion = (TextView) view.findViewById(R.id.frag_setting_tv_version);
        mTvVersionPrompt = (TextView) view.findViewById(R.id.frag_setting_tv_version_prompt);
        mTvFindBox = (TextView) view.findViewById(R.id.frag_setting_tv_find);

        mPbFindBox = (ProgressBar) view.findViewById(R.id.frag_setting_progress);

        mBatteryImg = (ImageView) view.findViewById(R.id.frag_setting_battery_icon);
        mBtnBoxName = view.findViewById(R.id.frag_setting_btn_set_box_name);
        mBtnFindBox = view.findViewById(R.id.frag_setting_btn_find_box);
        mBtnVersion = view.findViewById(R.id.frag_setting_btn_version);
        mBtnHelp = view.findViewById(R.id.frag_setting_btn_help);
        mBtnInstruction = view.findViewById(R.id.frag_setting_btn_instruction);
        mBtnUnbind = (TextView) view.findViewById(R.id.frag_setting_btn_unbind);

        mBack.setOnClickListener(this);
        mBtnBoxName.setOnClickListener(this);
        mBtnFindBox.setOnClickListener(this);
        mBtnVersion.setOnClickListener(this);
        mBtnHelp.setOnClickListener(this);
        mBtnInstruction.setOnClickListener(this);
        mBtnUnbind.setOnClickListener(this);
    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showBTOpen() {

    }

    /**
     * onClick calls this when a gated action is tapped without a box connection.
     */
    @Override
    public void showDeviceNoConnect() {
    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showNetNoConnect() {

    }

    /**
     * Fast repeated taps are dropped by DeviceUtil.isFastClick before any branch runs.
     */
    @Override
    public void onClick(View v) {
        if (DeviceUtil.isFastClick()) {
            return;
        }
        int i = v.getId();
        //判断盒是否连接
        if (i == R.id.frag_setting_btn_unbind || i == R.id.iv_back || isConnectBox()) {
            if (R.id.frag_setting_btn_set_box_name == i) {    //选中设置自带盒名
                addFragment(R.id.ding_activity_setting, ModifyBoxNameFragment.newInstance());
            } else if (R.id.frag_setting_btn_find_box == i) { //寻找盒子
                findBox();
            } else if (R.id.frag_setting_btn_instruction == i) {  //使用说明

            } else if (R.id.frag_setting_btn_version == i) {  //检测升级（有最新的，即出现升级图标)
                // The upgrade path runs only after checkVerison has stored an UpdateVersion in the
                // tag; with a null tag the tap does nothing.
                if (null != mTvVersionPrompt.getTag() && mTvVersionPrompt.getTag()
                        instanceof UpdateVersion) { //可获取到最新版本
                    // Before the upgrade page opens, the box battery is read so a low, uncharged
                    // box is refused.
                    BaseCommand command = new ReadBatteryInfoOrderCommand(1, new BaseCommand
                            .CommandListener<BoxBatteryInfo>() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(final BoxBatteryInfo data) {
                            // A level below BoxInfoUtil's low-battery threshold with a charge
                            // status other than 1 shows a low-battery toast and refreshes the
                            // icon; any other reading opens VersionFragment with the stored
                            // UpdateVersion and the box.
                            if (data.getInBatteryLevel() < BoxInfoUtil
                                    .getDefaultBoxLowBattery() && data.getChargeStatus() != 1) {
                                // The callback can arrive after the fragment is detached, so a
                                // null activity ends it without touching views.
                                final Activity activity = getActivity();
                                if (activity == null)
                                    return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DingToast.show(R.string.ding_low_battery_update);
                                        int batteryLevel = data.getInBatteryLevel();
                                        setBatteryMsg(batteryLevel);
                                    }
                                });
                            } else {
                                addFragment(R.id.ding_activity_setting, VersionFragment
                                        .newInstance((UpdateVersion) mTvVersionPrompt.getTag(),
                                                mBoxInfo));
                            }
                        }

                        // A failed battery read does not block the upgrade: the version page opens
                        // anyway.
                        @Override
                        public void onFail(int errorCode) {
                            addFragment(R.id.ding_activity_setting, VersionFragment
                                    .newInstance((UpdateVersion) mTvVersionPrompt.getTag(), mBoxInfo));
                        }
                    });
                    // The command runs through the box service; its listener is what continues the
                    // flow above.
                    BoxManager.getInstance(getActivity()).getBoxService()
                            .invokeCommand(command);
                }
            } else if (R.id.frag_setting_btn_help == i) { //帮助
                // Help opens the web page fragment with the "faq" argument.
                addFragment(R.id.ding_activity_setting, DisplayWebFragment
                        .newInstance("faq"));
            } else if (R.id.frag_setting_btn_unbind == i) {   //解除绑定
                // With no box record there is nothing to unbind, so only a toast is shown;
                // otherwise a confirmation dialog calls unBind on OK.
                if (mBoxInfo == null)
                    DingToast.show(getString(R.string.ding_nothing_box));
                else {
                    mUnBindDialog = DingAlertDialog.newInstance(false, bIsPlan ? getString(R
                            .string.ding_box_unbind_tip1) : getString(R.string
                            .ding_box_unbind_tip2), new DingAlertDialog.DialogListener() {
                        @Override
                        public void onCancleClick(BaseDialogFragment dialog) {

                        }

                        @Override
                        public void onOKClick(BaseDialogFragment dialog) {
                            unBind();
                        }
                    });
                    // The isAdded check keeps the same dialog from being shown twice on repeated
                    // taps.
                    if (!mUnBindDialog.isAdded()) {
                        mUnBindDialog.finalShow(getActivity().getSupportFragmentManager());
                    }
                }
            } else if (R.id.iv_back == i) {   //触发按键返回事件
                ((BaseActivity) getActivity()).onBackPressed();
            }
        } else {
            showDeviceNoConnect();
        }
    }

    /**
     * Undoes initData's side effects: the activity-level receiver is unregistered and any pending
     * firmware-check request is cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegister();
        if (null != mSubscription && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
    }

    /**
     * 解绑
     */
    private void unBind() {
        mUnBindDialog.finalDismiss();
        initAlertDialog(getString(R.string.ding_box_unbinding), null);
        if (!mAlertDialog.isAdded()) {
            mAlertDialog.finalShow(getActivity().getSupportFragmentManager());
        }
        new UnBindBoxProcessor((BaseBLEActivity) getActivity(), new UnBindBoxProcessor.UnBindBoxListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                mAlertDialog.finalDismiss();
                DingToast.show(1, getString(R.string.ding_box_unbinded), 500);
                HomeActivity.launchRefreshData(getActivity());
            }

            @Override
            public void onFail(int errorCode, int detail) {
                mAlertDialog.finalDismiss();
                String message;
                switch (errorCode) {
                    // Unknown and remote failures get the network-retry message; every other code
                    // gets the generic unbind-failed text, and the detail value is not used.
                    case ProcessorErrorCode.ERRORCODE_UNBINDBOX_UNKNOW:
                    case ProcessorErrorCode.ERRORCODE_UNBINDBOX_REMOTEFAIL:
                        message = getString(R.string.ding_network_exception_retry);
                        break;
                    default:
                        message = getString(R.string.ding_box_unbind_fail);
                        break;
                }
                DingToast.show(1, message, 500);
            }
        }).start();
    }

    /**
     * 创建对话框
     *
     * @param hint    提示信息
     * @param success 成功返回信息
     */
    private void initAlertDialog(String hint, String success) {
        mAlertDialog = DingProgressStatusDialog.newInstance(1, hint, success);
    }

    /**
     * 读盒版本信息
     */
    private void readBoxVersion() {
        BoxConfigInfo boxConfig = DeviceInfoDBController.getInstance(getActivity())
                .getInfoByHwid(mBoxInfo.getSimpleBoxAddress());
        if (boxConfig != null) {
            int firstVersion = boxConfig.getFirmwareVersion();
            String firstVersion_1 = String.valueOf(Float.valueOf(firstVersion) / 10);
            if (firstVersion == 0 || firstVersion == -1)    //本地无关于版本信息
                mTvVersion.setVisibility(View.GONE);
            else
                mTvVersion.setVisibility(View.VISIBLE);
            mTvVersion.setText(getString(R.string.ding_fw_version, firstVersion_1));
            checkVerison(firstVersion_1);
        }
    }

    /**
     * 检测最新版本并显示在界面上
     *
     * @param version 版本
     */
    private void checkVerison(final String version) {
        // Without a network the request is skipped, the tag stays null and the upgrade tap does
        // nothing.
        if (NetUtil.netAvailable(getActivity())) {
            // The request runs on the IO scheduler and its result is delivered on the main thread,
            // where the views are updated.
            mSubscription = getRetrofitApi().versionCheck(mBoxInfo.getSimpleBoxAddress(), version)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber<BaseResponse<ResCheckBoxFirmware>>() {
                        @Override
                        public void onNext(BaseResponse<ResCheckBoxFirmware> response) {
                            // Code 1 (optional) or 2 (forced) with data means a newer firmware
                            // exists; anything else clears the tag and disables the upgrade button.
                            if (response != null && (response.getCode() == ResCheckBoxFirmware.CODE_NEED_UPDATE
                                    || response.getCode() == ResCheckBoxFirmware.CODE_FORCE_UPDATE) && response
                                   .getData() != null) {
                                ResCheckBoxFirmware data = response.getData();
                                // The version label is replaced with the raw target version from
                                // the server, not the formatted current version.
                                mTvVersion.setText(data.getTargetVer());

                                // The UpdateVersion combines the box's name and short address with
                                // the server's target version, firmware MD5 and URL;
                                // VersionFragment later receives it through the tag.
                                UpdateVersion updateVersion = new UpdateVersion();
                                updateVersion.setBoxName(mBoxInfo.getBoxName());
                                updateVersion.setBoxAddress(mBoxInfo.getSimpleBoxAddress());
                                updateVersion.setTargetVer(data.getTargetVer());
                                updateVersion.setFirmWareMd5(data.getFirmWareMd5());
                                updateVersion.setFirmWareUrl(data.getFirmWareUrl());

                                mTvVersionPrompt.setTag(updateVersion);
                                mTvVersion.setVisibility(View.VISIBLE);
                                mTvVersionPrompt.setVisibility(View.GONE);
                                mBtnVersion.setEnabled(true);
                            } else {
                                // Any other response clears the tag and disables the upgrade
                                // button, so a previous positive answer cannot be used later.
                                mTvVersionPrompt.setVisibility(View.VISIBLE);
                                mTvVersion.setVisibility(View.GONE);
                                mTvVersionPrompt.setTag(null);
                                mBtnVersion.setEnabled(false);
                            }
                        }

                        @Override
                        public void onFinally() {

                        }
                    });
        }
    }

    /**
     * 创建网络请求API并为其赋值
     *
     * @return 该网络实例
     */
    private DingSettingApi getRetrofitApi() {
        if (mDingSettingApi == null) {
            mDingSettingApi = new AuthRetrofitFactory(getActivity())
                    .create().create(DingSettingApi.class);
        }
        return mDingSettingApi;
    }

    /**
     * 设置电量
     *
     * @param batteryLevel 电量百分比
     */
    private void setBatteryMsg(int batteryLevel) {
        if (batteryLevel <= 10) {
            mBatteryImg.setImageResource(R.drawable.ding_battery_0);
        } else if (batteryLevel <= 30) {
            mBatteryImg.setImageResource(R.drawable.ding_battery_1);
        } else if (batteryLevel <= 55) {
            mBatteryImg.setImageResource(R.drawable.ding_battery_2);
        } else if (batteryLevel <= 80) {
            mBatteryImg.setImageResource(R.drawable.ding_battery_3);
        } else if (batteryLevel <= 100) {
            mBatteryImg.setImageResource(R.drawable.ding_battery_4);
        }
    }

    /**
     * 获取盒连接状态
     *
     * @return 连接状态
     */
    private boolean isConnectBox() {
        return BoxManager.getInstance(getActivity()).getBoxService().isConnectted();
    }

    /**
     * 寻找盒子
     */
    private void findBox() {
        initAlertDialog(getString(R.string.ding_finding_box), getString(R.string
                .ding_find_box_success));
        changeTextViewFindBoxStatus(false);
        BaseCommand command = new FindBoxOrderCommand(new BaseCommand.CommandListener<Boolean>() {
            /**
             * 寻找盒子命令执行开始
             */
            @Override
            public void onStart() {
                //不需要处理
            }

            /**
             * 寻找盒子命令执行成功
             *
             * @param b 结果
             */
            @Override
            public void onSuccess(Boolean b) {
                findBoxSuccess = true;
            }

            /**
             * 寻找盒命令执行失败
             * @param errorCode 失败信息
             */
            @Override
            public void onFail(int errorCode) {
                findBoxSuccess = false;
            }
        });
        // The timer subscription is not stored in mSubscription, so onDestroy does not cancel it;
        // onNext checks isAdded before touching views.
        Observable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Long>() {
                    /**
                     * 恢复找盒按钮状态
                     * @param aLong 计时结果
                     */
                    @Override
                    public void onNext(Long aLong) {
                        // Exceptions while restoring the button are caught and ignored so a late
                        // timer cannot crash the screen.
                        if (isAdded()) {
                            try {
                                changeTextViewFindBoxStatus(true);
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onFinally() {

                    }
                });
        BoxManager.getInstance(getActivity()).getBoxService()
                .invokeCommand(command);
    }

    /**
     * 改变寻找盒子时的状态
     *
     * @param status 当前状态
     */
    private void changeTextViewFindBoxStatus(boolean status) {
        if(!isAdded())
            return;
        //切换Progress状态
        if (status) {
            mPbFindBox.setVisibility(View.GONE);
            mTvFindBox.setText(getString(R.string.ding_find_box2));
            mTvFindBox.setTextColor(Color.parseColor("#07aed7"));
        } else {
            mPbFindBox.setVisibility(View.VISIBLE);
            mTvFindBox.setText(getString(R.string.ding_finding_box2));
            mTvFindBox.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * 注册盒名修改广播
     */
    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dingcare.intent.action.MODIFY_NAME");
        getActivity().registerReceiver(mChangePageStatusReceiver, intentFilter);
    }

    /**
     * 修改盒名广播接受者
     */
    private BroadcastReceiver mChangePageStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //从数据库获取并更新盒名显示
            if (intent.getAction().equals("dingcare.intent.action.MODIFY_NAME")) {
                mBoxInfo = mBoxDb
                        .getDefaultDBBoxData();
                mTvBoxName2.setText(mBoxInfo.getBoxName());
            }
        }
    };

    /**
     * Pairs with register; it is called once from onDestroy.
     */
    private void unRegister() {
        getActivity().unregisterReceiver(mChangePageStatusReceiver);
    }

}
