/*
 * Drives the user center menu. Each resume reloads the name and the silence switch from the cached
 * PersonInfo and asks the server whether there are family notifications, which shows or hides a
 * red dot. Clicks pass through one onClick, which opens other screens or pushes web pages into the
 * activity's container. The silence toggle flips the quiet mode on the cached info and hands it to
 * switchVoice. switchVoice updates the server first and then the box over Bluetooth, and keeps the
 * new mode only when both steps succeed. The isRequesting and setTime fields carry state between
 * that chain and later clicks.
 */
package com.evrodor.dingbox.dingbox.usercenter.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.boxble.order.command.AudioSwitcherCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.DingPersonInfoApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilyNotifycation;
import com.evrodor.dingbox.dingbox.net.bean.RespPersonInfo;
import com.evrodor.dingbox.dingbox.setting.DisplayWebFragment;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.activity.FamilyRecordListActivity;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.activity.PersonInfoActivity;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;
import com.evrodor.dingbox.util.dingbox.NetUtil;
import com.evrodor.dingbox.view.CheckBoxPreference;
import com.evrodor.dingbox.view.DingStatusLayout;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 用户中心主界面Fragment
 */
public class UserCenterFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "UserCenterFragment";
    /**
     * These are the two quiet mode values stored in PersonInfo. SILENCE_MODE shows the switch as
     * checked.
     */
    private static final int SILENCE_MODE = 1;
    private static final int UNSILENCE_MODE = 0;
    /**
     * The filter stage of switchVoice writes this from the server reply, and the box stage reads
     * it when it builds the command. If no reply entry matches the box, it keeps the value from
     * the previous call, which starts at 0.
     */
    private int setTime = 0;
    /**
     * switchVoice sets this to true and onFinally sets it back to false. While it is true, taps on
     * the silence item are ignored.
     */
    private boolean isRequesting = false;
    private CheckBoxPreference mItemSilenceMode;
    private TextView mTvName;
    private View mItemUser;
    private CheckBoxPreference mItemMedRecord;
    private LinearLayout mItemFamily;
    private CheckBoxPreference mItemBox;
    private CheckBoxPreference mItemAbout;
    private DingFamilyApi dingFamilyApi;
    private DingPersonInfoApi dingPersonInfoApi;
    private ImageView redPoint;
    private TextView mTitle;
    private ImageView mBack;
    private DingStatusLayout statusLayout;
    private ImageView mImg;

    /**
     * The API is built lazily on first use with the activity context, so the fragment must be
     * attached when this is called.
     */
    private DingFamilyApi getDingFamilyApi() {
        if (dingFamilyApi == null) {
            AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory(getActivity());
            dingFamilyApi = authRetrofitFactory.create().create(DingFamilyApi.class);
        }
        return dingFamilyApi;
    }

    /**
     * Unlike the family API, this one is built with the application context.
     */
    private DingPersonInfoApi getDingPersonInfoApi() {
        if (dingPersonInfoApi == null) {
            AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory(getActivity().getApplicationContext());
            dingPersonInfoApi = authRetrofitFactory.create().create(DingPersonInfoApi.class);
        }
        return dingPersonInfoApi;
    }

    /**
     * Returns false when BoxManager has no box service. Otherwise it returns that service's own
     * connection state.
     */
    private boolean isConnectBox() {
        return BoxManager.getInstance(getActivity()).getBoxService() == null ? false
                : BoxManager.getInstance(getActivity()).getBoxService().isConnectted();
    }

    public static UserCenterFragment newInstance() {
        return new UserCenterFragment();
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_usercenter;

    }

    @Override
    public void initData() {
    }

    @Override
    public void initViews(View view) {
        mTitle = (TextView) view.findViewById(R.id.tv_title);
        mBack = (ImageView) view.findViewById(R.id.iv_back);
        mTitle.setText(R.string.ding_usercenter);
        // The back arrow hands off to the host activity's back handling instead of closing the
        // fragment itself.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        statusLayout = (DingStatusLayout) view.findViewById(R.id.status_container);
        mImg = (ImageView) view.findViewById(R.id.frag_usercenter_iv_icon);
        mTvName = (TextView) view.findViewById(R.id.frag_usercenter_tv_name);
        mItemUser = view.findViewById(R.id.frag_btn_user);
        mItemMedRecord = (CheckBoxPreference) view.findViewById(R.id.frag_usercenter_btn_med_record);
        mItemFamily = (LinearLayout) view.findViewById(R.id.frag_usercenter_btn_family);
        mItemBox = (CheckBoxPreference) view.findViewById(R.id.frag_usercenter_btn_box_setting);
        mItemSilenceMode = (CheckBoxPreference) view.findViewById(R.id.frag_usercenter_btn_silence_mode);
        mItemAbout = (CheckBoxPreference) view.findViewById(R.id.frag_usercenter_btn_about);
        redPoint = (ImageView) view.findViewById(R.id.red_point);

        mItemUser.setOnClickListener(this);
        mItemMedRecord.setOnClickListener(this);
        mItemFamily.setOnClickListener(this);
        mItemBox.setOnClickListener(this);
        mItemSilenceMode.setOnClickListener(this);
        mItemAbout.setOnClickListener(this);

        statusLayout.checkStatusNoConn(false, 2, 4);
    }

    @Override
    public void onClick(View view) {
        // Clicks that DeviceUtil.isFastClick flags are dropped entirely, for every item.
        if (!DeviceUtil.isFastClick()) {
            int id = view.getId();
            if (id == R.id.frag_btn_user) {//个人介绍
                PersonInfoActivity.launch(getActivity());
            } else if (id == R.id.frag_usercenter_btn_med_record) {//服药记录
                // The web page is pushed over this fragment in the activity's container rather
                // than opened as a new activity.
                addFragment(R.id.ding_activity_usercenter, DisplayWebFragment.newInstance("med_record_history"));
            } else if (id == R.id.frag_usercenter_btn_family) {//关心记录
                FamilyRecordListActivity.launch(getActivity());
            } else if (id == R.id.frag_usercenter_btn_box_setting) {
                // Box settings need network, Bluetooth enabled and a connected box, checked in
                // that order. The first failing check calls its show hook and stops.
                if (!NetUtil.netAvailable(getActivity())) {
                    showNetNoConnect();
                    return;
                } else if (!BLESupportChecker.checkBlueToothEnable()) {
                    showBTNotOpen();
                    return;
                } else if (!isConnectBox()) {
                    showDeviceNoConnect();
                    return;
                }

                // Even after all three checks pass, nothing opens unless a default box with a
                // non-empty address is stored.
                BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getDefaultDBBoxData();
                if (boxInfo != null && !TextUtils.isEmpty(boxInfo.getBoxAddress()))
                    SettingActivity.launch(getActivity());
            } else if (id == R.id.frag_usercenter_btn_silence_mode) {
                // This blocks a second toggle while a server or box update is still running.
                if (isRequesting)
                    return;
                if (!NetUtil.netAvailable(getActivity())) {
                    showNetNoConnect();
                    return;
                }
                // The mode is flipped from 1 to 0 or from 0 to 1. Any other value is left as it is
                // and sent unchanged. The switch itself only changes in switchVoice's onNext.
                PersonInfo info = PersonInfo.getCached();
                if (info.getQuietMode() == SILENCE_MODE) {
                    info.setQuietMode(UNSILENCE_MODE);
                } else if (info.getQuietMode() == UNSILENCE_MODE) {
                    info.setQuietMode(SILENCE_MODE);
                }
                switchVoice(info);
            } else if (id == R.id.frag_usercenter_btn_about) {//关于Ding-Box
                addFragment(R.id.ding_activity_usercenter, DisplayWebFragment.newInstance("feedback"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is refreshed from the cache on every resume, so changes cached while another
        // screen was in front appear on return. An empty profile name leaves the previous text in
        // place.
        PersonInfo info = PersonInfo.getCached();
        if (!TextUtils.isEmpty(info.getProfileName())) {
            mTvName.setText(info.getProfileName());
        }
        //设置滑动按钮状态
        mItemSilenceMode.setChecked(info.getQuietMode() == SILENCE_MODE);
        // The notification query runs again on every resume, so the red dot follows the server's
        // latest answer.
        getFamilyNotification();
    }

    /**
     * This runs in two stages, the server update and then the box command, and its final
     * subscriber sees a value only if both succeed.
     */
    private void switchVoice(final PersonInfo info) {
        isRequesting = true;
        getDingPersonInfoApi()
                .updatePersonInfo(info)
                .subscribeOn(Schedulers.io())
                .filter(new Func1<BaseResponse<RespPersonInfo>, Boolean>() {
                    @Override
                    public Boolean call(BaseResponse<RespPersonInfo> resp) {
                        // A reply counts as a success only when it is non-null with code 0. Any
                        // other reply shows a toast and is filtered out, so the box stage and
                        // onNext never run, and neither the cached info nor the switch changes.
                        boolean isSuccess = true;
                        if (resp != null && resp.getCode() == 0) {
                            BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getDefaultDBBoxData();
                            List<RespPersonInfo.QuietModeUpdateTime> respSettingUpdatedTime = resp.getData().settingUpdatedTime;
                            if (respSettingUpdatedTime != null) {
                                if (boxInfo != null && !TextUtils.isEmpty(boxInfo.getBoxAddress())) {
                                    String address = boxInfo.getSimpleBoxAddress();
                                    // Each reply entry whose hwid equals the default box's simple
                                    // address updates setTime and the cached server setting time.
                                    // If several entries match, the last one wins.
                                    for (RespPersonInfo.QuietModeUpdateTime quietMode : respSettingUpdatedTime) {
                                        if (quietMode.hwid.equals(address)) {
                                            setTime = quietMode.updatedTime;
                                            PersonInfo.cacheSettingServer(setTime);
                                        }
                                    }
                                }
                            }
                        } else {
                            DingToast.show(R.string.ding_update_profile_error);
                            isSuccess = false;
                        }
                        return isSuccess;
                    }
                })
                .flatMap(new Func1<BaseResponse<RespPersonInfo>, Observable<?>>() {
                    @Override
                    public Observable<?> call(final BaseResponse<RespPersonInfo> respPersonInfoBaseResponse) {
                        // The box command is wrapped in an Observable, so the command listener's
                        // callbacks can finish the chain.
                        return Observable.create(new Observable.OnSubscribe<BaseResponse<RespPersonInfo>>() {
                            @Override
                            public void call(final Subscriber<? super BaseResponse<RespPersonInfo>> subscriber) {

                                BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getDefaultDBBoxData();
                                // With no default box, or no box service to reach it, there is
                                // nothing to send, so null is emitted and the server-side change
                                // alone counts as done.
                                if (boxInfo == null || BoxManager.getInstance(getActivity()).getBoxService() == null) {
                                    // With no default box or no box service, null is emitted so
                                    // that onNext still runs and saves the server-side change.
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                } else {
                                    // The first argument is true when the new quiet mode is
                                    // UNSILENCE_MODE. setTime has to be set by the filter stage
                                    // before this line runs.
                                    AudioSwitcherCommand command = new AudioSwitcherCommand(
                                            info.getQuietMode() == UNSILENCE_MODE,
                                            setTime, new BaseCommand.CommandListener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(Object data) {
                                            // The box setting is marked updated before onNext, so
                                            // it is recorded even if the subscriber is gone.
                                            PersonInfo.updatedBoxSetting();
                                            subscriber.onNext(null);
                                            subscriber.onCompleted();
                                        }

                                        @Override
                                        public void onFail(int errorCode) {
                                            // A box failure becomes an error carrying the box's
                                            // code, so onNext is skipped and the new mode is not
                                            // cached.
                                            subscriber.onError(new DingException(errorCode));
                                        }
                                    });
                                    // The command runs on its own. The Observable finishes only
                                    // when the listener calls onSuccess or onFail.
                                    BoxManager.getInstance(getActivity()).getBoxService().invokeCommand(command);
                                }
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Object>() {
                    @Override
                    public void onFinally() {
                        isRequesting = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (isConnectBox()) {
                            DingToast.show(R.string.ding_update_profile_error);
                        }
                    }

                    // This is reached only after the server succeeded and the box either succeeded
                    // or was skipped. Only at this point are the new info cached and the switch
                    // updated.
                    @Override
                    public void onNext(Object o) {
                        //只有两端都修改成功了才可以保存该信息
                        PersonInfo.cachePersonInfo(info);
                        mItemSilenceMode.setChecked(info.getQuietMode() == SILENCE_MODE);
                    }
                });
    }

    /**
     * The red dot is shown only when the reply is a success and its data reports a notification. A
     * failed reply or a request error hides it.
     */
    public void getFamilyNotification() {
        getDingFamilyApi().getFamilyNotification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<ResFamilyNotifycation>>() {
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
                        // getData() is read only when isSuccess() is true, because of
                        // short-circuit evaluation.
                        if (resFamilyNotifycationBaseResponse.isSuccess() && resFamilyNotifycationBaseResponse.getData().hasNotifycation()) {
                            redPoint.setVisibility(View.VISIBLE);
                        } else {
                            redPoint.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * These hooks are called by the box settings and silence checks in onClick when a check fails.
     * Here they have empty bodies, so a failed check stops the action without any message from
     * this class.
     */
    @Override
    public void showBTOpen() {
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
    public void showBTNotOpen() {
    }
}
