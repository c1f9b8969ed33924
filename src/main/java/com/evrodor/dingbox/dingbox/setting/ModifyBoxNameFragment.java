/*
 * Lets the user rename the default box and saves the new name both on the server and in the local
 * database. initViews binds the views, opens the keyboard and wires the click listeners. initData
 * then loads the default box and prefills the text field, so it relies on initViews having run
 * first. Tapping save trims the input, rejects an empty name and calls setName. setName shows a
 * progress dialog, sends the update request and, on code 0, updates the stored nickname,
 * broadcasts ACTION_MODIFY_NAME and leaves the screen.
 */
package com.evrodor.dingbox.dingbox.setting;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.DingSettingApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqSettingConfig;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;
import com.evrodor.dingbox.view.DingStatusLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Note:    修改盒子名
 *
 */

public class ModifyBoxNameFragment extends BaseFragment {
    private static final String TAG = "ModifyBoxNameFragment";
    private EditText mEditText;
    private ImageView mIvClear;
    private DingStatusLayout statusLayout;
    private BoxInfo mBoxInfo;
    private DingProgressStatusDialog mDialog;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mTvNext;
    private DingSettingApi mDingSettingApi;
    public static final String ACTION_MODIFY_NAME = "dingcare.intent.action.MODIFY_NAME";

    /**
     * Built on first use and kept in mDingSettingApi, so every later save reuses the same API
     * instance.
     */
    private DingSettingApi getRetrofitApi() {
        if (mDingSettingApi == null) {
            mDingSettingApi = new AuthRetrofitFactory(getActivity())
                    .create()
                    .create(DingSettingApi.class);
        }
        return mDingSettingApi;
    }

    public static ModifyBoxNameFragment newInstance() {
        return new ModifyBoxNameFragment();
    }

    private void setClickListener() {
        // Clearing only empties the field; the text is never saved until save is tapped.
        mIvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard opened in initViews is hidden before leaving, so it does not stay
                // up over the previous screen.
                DeviceUtil.hideSoftInput(getActivity(), mEditText);
                ((BaseActivity) getActivity()).onBackPressed();
            }
        });

        mTvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name;
                // Trimming makes a whitespace-only entry such as "   " become "" with length 0,
                // which the check below rejects with a toast and no request.
                name = mEditText.getText().toString().trim();
                if (name == null || name.length() <= 0) {
                    DingToast.show(1,getString(R.string.ding_name_not_null),500);
                    return;
                }

                setName(name);
            }
        });
    }

    /**
     * 修改盒子名称
     */
    private void setName(final String name) {
        // The dialog is created before the request and kept in mDialog so each outcome can end it:
        // marked done on success, removed on a non-zero code, dismissed on error.
        mDialog = DingProgressStatusDialog.newInstance(1,
                getString(R.string.ding_setting_modifying), getString(R.string.ding_setting_modifyed));
        mDialog.finalShow(getActivity().getSupportFragmentManager());
        ReqSettingConfig config = new ReqSettingConfig();
        // The server request names the box by getBoxAddress, while the local lookup below uses
        // getSimpleBoxAddress.
        config.setHwid(mBoxInfo.getBoxAddress());
        config.setMboxName(name);
        // Released with the view, so no reply reaches a fragment that has left.
        addRxSubscription(getRetrofitApi().updateSettingConfig(config)
                .doOnNext(new Action1<BaseResponse<String>>() {
                    @Override
                    public void call(BaseResponse<String> stringBaseResponse) {
                        // doOnNext comes before observeOn, so this database write runs on the
                        // subscribeOn worker thread and finishes before onNext runs on the main
                        // thread. Only a response with code 0 changes the stored nickname.
                        if (stringBaseResponse != null && stringBaseResponse.getCode() == 0) {
                            BoxDBController dbController = BoxDBController.getInstance(getActivity());
                            ResBindBox bindBoxBean = dbController.getBindBoxDeviceByHwid(mBoxInfo.getSimpleBoxAddress());
                            bindBoxBean.setNickname(name);
                            dbController.updateBindBox(bindBoxBean);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<String>>() {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A transport or parse failure closes the dialog and shows the same
                        // failure toast as a non-zero code.
                        mDialog.finalDismiss();
                        DingToast.show(1,
                                getString(R.string.ding_setting_modify_fail),500);
                    }

                    @Override
                    public void onFinally() {

                    }

                    @Override
                    public void onNext(BaseResponse<String> response) {
                        // The success path marks the dialog done, hides the keyboard, sends the
                        // broadcast so other screens can refresh the name, then pops this
                        // fragment.
                        if (response != null && response.getCode() == 0) {
                            mDialog.changeDone();
                            DeviceUtil.hideSoftInput(getActivity(), mEditText);

                            //发送广播更新盒名称
                            getActivity().sendBroadcast(new Intent(ACTION_MODIFY_NAME));

                            ((BaseActivity) getActivity()).onBackPressed();
                        } else {
                            // A reply with a non-zero code removes the dialog with a direct
                            // transaction instead of changeDone, so it is not shown as a success.
                            getActivity().getSupportFragmentManager().beginTransaction().remove(mDialog).commit();
                            DingToast.show(1,
                                    getString(R.string.ding_setting_modify_fail),500);
                        }
                    }
                }));
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_modify_box_name;
    }

    @Override
    public void initData() {
        // The field is filled from the default box record, and the cursor is placed after the last
        // character so typing appends.
        mBoxInfo = BoxDBController.getInstance(getActivity()).getDefaultDBBoxData();
        mEditText.setText(mBoxInfo.getBoxName());
        mEditText.setSelection(mBoxInfo.getBoxName().length());
    }

    @Override
    public void initViews(final View container) {
        mBack = container.findViewById(R.id.iv_back);
        mTitle = container.findViewById(R.id.tv_title);
        mTvNext = container.findViewById(R.id.tv_next);
        mTitle.setText(getString(R.string.ding_modify_name));
        mTvNext.setText(getString(R.string.ding_save));
        statusLayout = container.findViewById(R.id.status_container);
        mEditText = container.findViewById(R.id.frag_modify_name_et);
        mIvClear = container.findViewById(R.id.frag_modify_clear_iv);
        DeviceUtil.showSoftInput(getActivity(), mEditText);
        setClickListener();
        statusLayout.checkStatusNoConn(false, 4,
                2);
    }

    /**
     * Network and Bluetooth state changes are ignored here; this screen only acts when save is
     * tapped.
     */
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
    public void showDeviceNoConnect() {

    }

    @Override
    public void showBTOpen() {

    }
}
