/*
 * Shows the settings of the box stored in BoxDBController and lets the user act on it. initData
 * reads the box, its config and its bind record from the local database controllers, plus battery
 * data from the "boxBattery" preferences, and fills the views that initView looked up, so initView
 * must run first. A receiver registered in initData and unregistered in onDestroy re-reads the
 * database to refresh the prompt tone, advance time and nickname labels, and drops the BLE
 * connection when Bluetooth turns off. onClick routes buttons to sub-fragments, a find-box
 * command, the firmware update screen or the unbind flow, and refreshVersion ends initData by
 * asking the server for newer firmware.
 */
package cn.lorvezo.dingbox.ui.setting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorvezo.boxble.modle.BoxConfigInfo;
import cn.lorvezo.boxble.order.command.FindBoxOrderCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.NetUtil;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.data.api.DingSettingApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.UpdateVersion;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.data.response.ResCheckBoxFirmware;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.UnBindBoxProcesser;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog;
import cn.lorvezo.dingbox.ui.dialog.DingProgressStatusDialog;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 盒子设置
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /** 标题 */
    private TextView titleText;
    /** 返回键 */
    private ImageView backButton;
    /**
     * 名称
     */
    private TextView nameText;
    /**
     * 昵称
     */
    TextView boxNameText;
    /**
     * 型号
     */
    private TextView modelText;
    /**
     * MAC地址
     */
    private TextView macText;
    /**
     * 日期
     */
    private TextView dateText;
    /**
     * 电池
     */
    private TextView batteryText;
    /**
     * 提示音
     */
    TextView promptStatusText;
    /**
     * 提醒时间
     */
    TextView timeText;
    /**
     * 固件版本
     */
    private TextView versionText;
    /**
     * 固件版本提示
     */
    TextView versionPromptText;
    /** 找到盒子 */
    private TextView findText;
    /** 进度 */
    private ProgressBar progressBar;
    /**
     * 昵称
     */
    private View setBoxNameButton;
    /**
     * 找到盒子
     */
    private View findBoxButton;
    /**
     * 提前提醒
     */
    private View alertButton;
    /**
     * 提醒音
     */
    private View soundButton;
    /**
     * 帮助中心
     */
    private View questionButton;
    /**
     * 意见反馈
     */
    private View feedbackButton;
    /**
     * 检查更新
     */
    View versionButton;
    /** 解绑 */
    private TextView unbindButton;


    /**
     * Set in initData when the box has at least one plan with status 1; it only chooses which
     * unbind warning text the confirmation dialog shows.
     */
    private boolean hasPlans = false;

    /** 固件检查订阅 */
    private Subscription subscription;
    /** 请求接口 */
    private DingSettingApi settingApi;
    // 提醒弹窗
    private DingAlertDialog alertDialog;
    // 进度弹窗
    DingProgressStatusDialog progressDialog;
    // 盒子数据库操作
    BoxDBController boxDBController;
    // 设备配置信息数据库
    DeviceInfoDBController deviceInfoDBController;
    // 当前盒子配置信息
    cn.lorvezo.boxble.modle.BoxConfigInfo boxConfig;
    // 盒子
    BoxInfo boxInfo;
    /**
     * Bind record for the box; initData parses its hardware product id to get the product number
     * used for the name and model labels.
     */
    private ResBindBox bindBox;
    // 广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles the four actions added in registerBoxReceiver; the three custom actions read no
        // extras and reload from the database instead, so the new values must already be saved
        // when they arrive.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 蓝牙状态变化
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE is the fallback when the extra is absent, so it reaches the
                // default branch and nothing happens.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (blueState) {
                    // Both turning off and off disconnect the shared BoxManager BLE service;
                    // turning on and on are ignored.
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BoxManager.getInstance(getActivity()).getService().disconnect();
                        break;
                    default:
                        break;
                }

            } else if(action.equals("lorvezo.intent.action.PROMPT_TONE")){
                // Re-reads the config by compact address so the cached boxConfig is replaced; 1
                // shows the sound-on text and any other value shows sound-off, as in initData.
                boxConfig = deviceInfoDBController.queryByHwid(boxInfo.getCompactAddress());
                if (boxConfig.getAudioSwitcher() == 1) {
                    promptStatusText.setText(getString(R.string.ding_sound_open));
                } else {
                    promptStatusText.setText(getString(R.string.ding_sound_close));
                }
            } else if(action.equals("lorvezo.intent.action.ADVANCE_TIME")){
                boxConfig = deviceInfoDBController.queryByHwid(boxInfo.getCompactAddress());
                // A delay above zero is formatted into ding_before_time, so 10 gives that string
                // filled with 10; zero or a negative value shows the on-time text.
                if (boxConfig.getExtraDelay() > 0) {
                    timeText.setText(getString(R.string.ding_before_time, boxConfig.getExtraDelay()));
                } else {
                    timeText.setText(getString(R.string.ding_on_time_remind));
                }
            }else if (action.equals("lorvezo.intent.action.MODIFY_NAME")){
                // Reloads the whole box record, replacing the field that later clicks and handlers
                // use, then shows the new nickname.
                boxInfo = boxDBController.getBoxInfo();
                boxNameText.setText(boxInfo.getBoxName());

            }
        }
    };

    // 找到盒子
    boolean boxFound = false;

    /**
     * 返回Fragment实例
     *
     * @return {@link SettingFragment}
     */
    public static SettingFragment newInstance() {
        // Takes no arguments because the box is read from the database in initData rather than
        // passed in.
        return new SettingFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_setting;
    }

    @Override
    public void initView(View view) {
        // 标题
        titleText = (TextView) view.findViewById(R.id.tv_title);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleText.setText(getString(R.string.ding_setting));

        // 名称
        nameText = (TextView) view.findViewById(R.id.frag_setting_tv_name);
        // 昵称
        boxNameText = (TextView) view.findViewById(R.id.frag_setting_tv_box_name);
        // 型号
        modelText = (TextView) view.findViewById(R.id.frag_setting_tv_model);
        // MAC地址
        macText = (TextView) view.findViewById(R.id.frag_setting_tv_mac_address);
        // 日期
        dateText = (TextView) view.findViewById(R.id.frag_setting_tv_date);
        // 电池
        batteryText = (TextView) view.findViewById(R.id.frag_setting_tv_battery);
        // 提示音
        promptStatusText = (TextView) view.findViewById(R.id.frag_setting_tv_prompt_status);
        // 提醒时间
        timeText = (TextView) view.findViewById(R.id.frag_setting_tv_time);
        // 固件版本
        versionText = (TextView) view.findViewById(R.id.frag_setting_tv_version);
        // 固件版本提示
        versionPromptText = (TextView) view.findViewById(R.id.frag_setting_tv_version_prompt);
        // 找到盒子
        findText = (TextView) view.findViewById(R.id.frag_setting_tv_find);
        // 进度
        progressBar = (ProgressBar) view.findViewById(R.id.frag_setting_progress);
        // 更改昵称
        setBoxNameButton = view.findViewById(R.id.frag_setting_btn_set_box_name);
        // 找到盒子
        findBoxButton = view.findViewById(R.id.frag_setting_btn_find_box);
        // 提前提醒
        alertButton = view.findViewById(R.id.frag_setting_btn_alert);
        // 提醒音
        soundButton = view.findViewById(R.id.frag_setting_btn_sound);
        // 帮助
        questionButton = view.findViewById(R.id.frag_setting_btn_question);
        // 意见反馈
        feedbackButton = view.findViewById(R.id.frag_setting_btn_feedback);
        // 固件版本更新
        versionButton = view.findViewById(R.id.frag_setting_btn_version);
        // 解绑
        unbindButton = (TextView) view.findViewById(R.id.frag_setting_btn_unbind);
        // All nine clickable views share this fragment as their listener, and onClick tells them
        // apart by view id.
        backButton.setOnClickListener(this);
        setBoxNameButton.setOnClickListener(this);
        findBoxButton.setOnClickListener(this);
        alertButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        questionButton.setOnClickListener(this);
        versionButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        unbindButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // 注册广播
        registerBoxReceiver();

        // Both controllers are singletons kept in fields so the receiver can reuse them for later
        // lookups.
        boxDBController = BoxDBController.getInstance();
        deviceInfoDBController = DeviceInfoDBController.getInstance();
        // 获取盒子
        boxInfo = boxDBController.getBoxInfo();

        // 电池
        showBatteryInfo();
        // 盒子基本信息
        if (boxInfo != null) {
            // Both lookups use the compact address as the hardware id; boxConfig may come back
            // null and is checked below.
            boxConfig = deviceInfoDBController.queryByHwid(boxInfo.getCompactAddress());
            bindBox = boxDBController.queryByHwid(boxInfo.getCompactAddress());
            // Takes the text between the first and last underscore of the hardware product id, so
            // "A_27_B" gives "27". A value of 27 picks the blue strings and anything else the gprs
            // strings, here and in showProductName.
            String productId = bindBox.getHwProdId().substring(bindBox.getHwProdId().indexOf("_") + 1,bindBox.getHwProdId().lastIndexOf("_"));
            // 产品名称
            showProductName(Integer.valueOf(productId));
            // 型号和版本

            modelText.setText(getString(R.string.ding_model_version,
                    getString(R.string.ding_product_model,
                            productId.equals("27") ? getString(R.string.ding_product_model_blue) : getString(R.string.ding_product_model_gprs))));
            // MAC
            macText.setText(getString(R.string.ding_mac, boxInfo.getBoxAddress().replaceAll(":", "-")));
        } else {
            // With no stored box, a not-connected toast appears and the rest of setup is skipped,
            // including the nickname, config and version steps, so those labels keep their layout
            // text.
            DingToast.makeToast(1, getString(R.string.ding_box_not_connect), 500).show();
            return;
        }
        // 设置昵称
        boxNameText.setText(boxInfo.getBoxName());
        // Without a config, the prompt tone and reminder time labels keep their layout text.
        if (boxConfig != null) {
            // 提示音
            if (boxConfig.getAudioSwitcher() == 1) {
                promptStatusText.setText(getString(R.string.ding_sound_open));
            } else {
                promptStatusText.setText(getString(R.string.ding_sound_close));
            }
            // 时间
            if (boxConfig.getExtraDelay() > 0) {
                timeText.setText(getString(R.string.ding_before_time, boxConfig.getExtraDelay()));
            } else {
                timeText.setText(getString(R.string.ding_on_time_remind));
            }
        }
        // 检测盒子是否有计划
        List<MedPlan> medPlans = PlanDBController.getInstance().queryPlansByHwidAndStatus(boxInfo.getCompactAddress(), 1);
        // Only status 1 is queried; a null or empty list leaves hasPlans false.
        if (medPlans != null && medPlans.size() > 0) {
            hasPlans = true;
        }
        // 版本
        refreshVersion();
    }

    /** 注册广播 */
    private void registerBoxReceiver() {
        // Registers for the system Bluetooth state change and for three app-specific actions
        // handled in receiver. Registration is on the host activity, so onDestroy unregisters it
        // there.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("lorvezo.intent.action.ADVANCE_TIME");
        filter.addAction("lorvezo.intent.action.PROMPT_TONE");
        filter.addAction("lorvezo.intent.action.MODIFY_NAME");
        getActivity().registerReceiver(receiver, filter);
    }


    /**
     * 取消广播注册
     */
    private void unregisterBoxReceiver() {
        // Called from onDestroy and pairs with the registration made in initData.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * 电池信息
     */
    private void showBatteryInfo() {
        // 电池
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("boxBattery", Activity.MODE_PRIVATE);
        // The empty default means no charge time was stored, which skips the day count below.
        String lastChargeTime = sharedPreferences.getString("boxBatteryFormatLastTime", "");
        int batteryPower = sharedPreferences.getInt("boxBatteryLevel", 0);
        // Only levels 1 to 100 are shown; 0 (the default) or an out-of-range value leaves the
        // battery label unchanged.
        if (batteryPower > 0 && batteryPower <= 100) {
            batteryText.setText(batteryPower + "%");
        }
        // 计算时间
        if (!TextUtils.isEmpty(lastChargeTime)) {
            // Stored times that contain "1970" are skipped, so no day count is shown for them.
            if (!lastChargeTime.contains("1970")) {
                // 时间计算
                SimpleDateFormat chargeFormat = new SimpleDateFormat("yyyy/MM/dd");
                // Today is formatted and parsed back with the same day-only pattern, so both dates
                // fall on midnight and their difference is whole days.
                String currentDate = chargeFormat.format(System.currentTimeMillis());
                try {
                    Date current = chargeFormat.parse(currentDate);
                    Date chargeDate = chargeFormat.parse(lastChargeTime);
                    long dateDiff = current.getTime() - chargeDate.getTime();
                    // Divides by the milliseconds in a day, so 259200000 ms gives 3, while a
                    // charge earlier today gives 0.
                    long days = dateDiff / 86400000L;
                    // The label is made visible only when at least one full day has passed; a
                    // parse failure is printed and leaves it untouched.
                    if (days > 0) {
                        dateText.setVisibility(View.VISIBLE);
                        dateText.setText("距离上次充电已" + days + "天");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断蓝牙是否连接盒子
     */
    private boolean isBoxConnected() {
        // 如果连接
        return BoxManager.getInstance(getActivity()).getService().isConnected();
    }

    @Override
    public void onClick(View view) {
        // Taps that Utils.isFastClick reports are dropped before any other check.
        if (Utils.isFastClick()) {
            return;
        }
        int id = view.getId();
        // 解绑、返回、帮助、反馈在断开连接时也可点击
        if (id != R.id.frag_setting_btn_unbind && id != R.id.iv_back
                && id != R.id.frag_setting_btn_question && id != R.id.frag_setting_btn_feedback) {
            // 判断蓝牙是否连接盒子
            if (!isBoxConnected()) {
                // Every button except unbind, back, help and feedback needs a live BLE connection;
                // without one, a toast appears and nothing else runs.
                DingToast.makeToast(1, getString(R.string.ding_box_not_connect), 300).show();
                return;
            }
        }

        // Sub-screens replace this fragment inside the ding_activity_setting container; the alert
        // and sound screens receive the current boxInfo.
        if (id == R.id.frag_setting_btn_set_box_name) {
            // 盒子名字
            replaceFragment(R.id.ding_activity_setting, ModifyBoxNameFragment.newInstance());
        } else if (id == R.id.frag_setting_btn_find_box) {
            // 找到盒子
            findBox();
        } else if (id == R.id.frag_setting_btn_alert) {
            // 提前提醒
            replaceFragment(R.id.ding_activity_setting, AdvanceAlertFragment.newInstance(boxInfo));
        } else if (id == R.id.frag_setting_btn_sound) {
            // 提醒音
            replaceFragment(R.id.ding_activity_setting, PromptToneFragment.newInstance(boxInfo));
        } else if (id == R.id.frag_setting_btn_question) {
            // 帮助中心
            replaceFragment(R.id.ding_activity_setting, DisplayWebFragment.newInstance("faq"));
        } else if (id == R.id.frag_setting_btn_feedback) {
            // 意见反馈
            replaceFragment(R.id.ding_activity_setting, DisplayWebFragment.newInstance("feedback"));
        } else if (id == R.id.frag_setting_btn_version) {
            // 版本
            if (versionPromptText.getTag() == null || !(versionPromptText.getTag() instanceof UpdateVersion)) {
                // The version row goes on only after checkFirmware has stored an UpdateVersion in
                // the prompt text's tag, which it does only when the server reports a newer
                // version.
                return;
            }
            replaceFragment(R.id.ding_activity_setting, VersionFragment.newInstance((UpdateVersion) versionPromptText.getTag(), boxInfo));
        } else if (id == R.id.frag_setting_btn_unbind) {
            // 解绑
            if (boxInfo == null) {
                // boxInfo is null when initData found no stored box.
                showToast(getString(R.string.ding_nothing_box));
                return;
            }
            // The dialog text depends on hasPlans. In the listener, the cancel callback starts
            // unbindBox and the confirm callback does nothing.
            alertDialog = DingAlertDialog.newInstance(false,
                    hasPlans ? getString(R.string.ding_box_unbind_tip1) : getString(R.string.ding_box_unbind_tip2),
                    new DingAlertDialog.DialogListener() {
                        @Override
                        public void onConfirm(BaseDialogFragment dialogFragment) {
                        }

                        @Override
                        public void onCancel(BaseDialogFragment dialogFragment) {
                            unbindBox();
                        }
                    });
            // Shows the dialog only if it is not already added to a fragment manager.
            if (!alertDialog.isAdded()) {
                alertDialog.show(getActivity().getSupportFragmentManager());
            }
        } else if (id == R.id.iv_back) {
            // 返回键
            ((BaseActivity) getActivity()).goBack();
        }

    }

    /**
     * 查找盒子
     */
    private void findBox() {
        // 创建查找弹窗
        showProgressDialog(getString(R.string.ding_finding_box), getString(R.string.ding_find_box_success));
        // Switches the find row to its busy look (progress bar, grey text) until the timer below
        // restores it.
        updateFindState(false);
        // 发送查找盒子命令
        FindBoxOrderCommand command = new FindBoxOrderCommand(new BaseCommand.CommandListener<Boolean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Boolean aBoolean) {
                // Records the command outcome: true when a result arrives and false on error.
                boxFound = true;
            }

            @Override
            public void onError(int i) {
                boxFound = false;
            }
        });

        // The find row is restored after a fixed 5 seconds whatever the command returns. isAdded
        // keeps it from touching views once the fragment is detached, and any exception from the
        // update is swallowed.
        Observable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        if (isAdded()) {
                            // 5秒后恢复查找按钮状态
                            try {
                                updateFindState(true);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                });
        // The command is sent after the timer is scheduled, through the same BLE service used for
        // the connection check.
        BoxManager.getInstance(getActivity()).getService().sendCommand(command);
    }

    /**
     * 进度弹窗
     */
    private void showProgressDialog(String title, String message) {
        // Only creates the dialog and stores it in progressDialog; callers show it themselves, as
        // unbindBox does.
        progressDialog = DingProgressStatusDialog.newInstance(1, title, message);
    }

    /**
     * 更新查找状态
     *
     * @param isHideBar 是否隐藏进度条
     */
    private void updateFindState(boolean isHideBar) {
        // Does nothing while the fragment is detached, because getString needs an attached
        // fragment.
        if (isAdded()) {
            // true hides the progress bar and restores the idle find text in blue; false shows the
            // bar and the finding text in grey.
            if (isHideBar) {
                progressBar.setVisibility(View.GONE);
                findText.setText(getString(R.string.ding_find_box2));
                findText.setTextColor(Color.parseColor("#07aed7"));
            } else {
                progressBar.setVisibility(View.VISIBLE);
                findText.setText(getString(R.string.ding_finding_box2));
                findText.setTextColor(Color.parseColor("#999999"));
            }
        }
    }

    /**
     * Api
     */
    private DingSettingApi getSettingApi() {
        // Builds the authenticated Retrofit service on first use and reuses it for later checks.
        if (settingApi == null) {
            AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory(getActivity());
            settingApi = authRetrofitFactory.createRetrofit().create(DingSettingApi.class);
        }
        return settingApi;
    }

    /** 显示产品名称 */
    private void showProductName(int prodId) {
        // The name label is ding_set_name followed by a type string: blue when prodId is 27, gprs
        // otherwise.
        String content = getResources().getString(R.string.ding_set_name)
                + getResources().getString(R.string.ding_set_name_type,
                prodId == 27 ?
                        getString(R.string.ding_product_type_blue) : getString(R.string.ding_product_type_gprs));
        // Characters 0 to 7 get the big text style and the rest the small one, so setSpan needs
        // content to be at least eight characters long.
        SpannableString spannableString = new SpannableString(content);
        // 大关键词
        spannableString.setSpan(new TextAppearanceSpan(getActivity(), R.style.dingbox_text_big_font),
                0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // 其他
        spannableString.setSpan(new TextAppearanceSpan(getActivity(), R.style.dingbox_text_small_font),
                8, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // 显示
        nameText.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /** 解绑盒子 */
    final void unbindBox() {
        // Dismisses the confirmation dialog before the progress dialog is created and shown.
        alertDialog.removeSelf();
        // 解绑,显示盒子解绑
        showProgressDialog(getString(R.string.ding_box_unbinding), null);
        if (!progressDialog.isAdded()) {
            progressDialog.show(getActivity().getSupportFragmentManager());
        }
        //开始解绑需要调用的接口、操作
        new UnBindBoxProcesser((BaseBLEActivity) getActivity(), new UnBindBoxProcesser.UnBindBoxListener() {
            /**
             * 解绑成功
             */
            @Override
            public void onUnBindSuccess() {
                // On success, the progress dialog is removed, the home activity starts with no
                // box, and this activity finishes.
                progressDialog.removeSelf();
                DingToast.makeToast(1, getString(R.string.ding_box_unbinded), 500).show();
                BoxHomeActivity.startWithBox(getActivity(), null);
                getActivity().finish();
            }

            /**
             * 解绑失败
             */
            @Override
            public void onUnBindError(int code, int localCode) {
                progressDialog.removeSelf();
                // Server codes 806 and 801 show the network retry message and any other code shows
                // the generic unbind failure; localCode is not used here.
                DingToast.makeToast(1, code == 806 || code == 801 ?
                                getString(R.string.ding_network_exception_retry) :
                                getString(R.string.ding_box_unbind_fail),
                        500).show();
            }
        }).startUnBind();

    }

    /** 检查固件 */
    private void checkFirmware(String firmwareVersion) {

        // No request is made while offline, so the version row's prompt text and tag stay
        // unchanged.
        if (NetUtil.isNetworkAvailable(getActivity())) {
            // 有网
            subscription = getSettingApi()
                    .checkFirmwareVersion(boxInfo.getCompactAddress(), firmwareVersion)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<BaseResponse<ResCheckBoxFirmware>>() {
                        @Override
                        public void call(BaseResponse<ResCheckBoxFirmware> firmwareBaseResponse) {
                            // A null response changes nothing.
                            if (firmwareBaseResponse != null) {
                                // A code other than 1, or missing data, counts as up to date: grey
                                // newest-version text and a disabled button.
                                if (firmwareBaseResponse.getCode() != 1 || firmwareBaseResponse.getData() == null) {
                                    // 没有版本更新了
                                    versionPromptText.setTextColor(Color.parseColor("#c0c0c0"));
                                    versionPromptText.setText(getString(R.string.ding_version_newest));
                                    versionButton.setEnabled(false);
                                    return;
                                }
                                // 有版本更新
                                versionPromptText.setText(R.string.ding_enable_update);
                                versionPromptText.setTextColor(getResources().getColor(R.color.ding_test_content));
                                ResCheckBoxFirmware data = firmwareBaseResponse.getData();
                                // Packs the box name, the compact address and the server's
                                // download fields into an UpdateVersion. The tag is how onClick
                                // later hands it to VersionFragment.
                                UpdateVersion version = new UpdateVersion();
                                version.setVersionName(boxInfo.getBoxName());
                                version.setVersionCode(boxInfo.getCompactAddress());
                                version.setDownloadUrl(data.getDownloadUrl());
                                version.setFileMd5(data.getFileMd5());
                                version.setDescription(data.getDescription());
                                versionPromptText.setTag(version);
                                versionButton.setEnabled(true);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Errors are only printed, and the version row keeps its previous
                            // state.
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /** 显示固件版本并检查更新 */
    private void refreshVersion() {
        // Reads the config fresh from the database rather than using the boxConfig field.
        cn.lorvezo.boxble.modle.BoxConfigInfo boxConfigInfo = DeviceInfoDBController.getInstance()
                .queryByHwid(boxInfo.getCompactAddress());
        if (boxConfigInfo != null) {
            // Divides the stored integer by 10, so 12 becomes "1.2" and 0 becomes "0.0".
            String firmwareVersion = String.valueOf((float)Integer.valueOf(boxConfigInfo.getFirmwareVersion()) / 10.0f);
            // Values 0 and -1 hide the version label, but the text is still set and the server
            // check still runs with that value.
            if (boxConfigInfo.getFirmwareVersion() == 0 || boxConfigInfo.getFirmwareVersion() == -1) {
                versionText.setVisibility(View.GONE);
            } else {
                versionText.setVisibility(View.VISIBLE);
            }
            versionText.setText(getString(R.string.ding_fw_version, firmwareVersion));
            checkFirmware(firmwareVersion);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters, from the host activity, the receiver added in initData.
        this.unregisterBoxReceiver();
        // Cancels a pending firmware check so its callback no longer touches this fragment's
        // views.
        if (subscription != null && !subscription.isUnsubscribed()) {
            // 取消订阅
            subscription.unsubscribe();
        }
    }
}
