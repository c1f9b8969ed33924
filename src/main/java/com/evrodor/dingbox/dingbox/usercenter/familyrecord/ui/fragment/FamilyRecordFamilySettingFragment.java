/*
 * Shows the settings screen for one family member and lets the user change its notification flag
 * or delete it. The member is passed in the arguments under RES_FAMILY, and its name is shown.
 * setData can be called before or after the view exists, and initData reads the member back and
 * loads the flag from the server. Each network call runs on the io scheduler and returns to the
 * main thread. It shows the shared loading dialog while it runs and keeps its Subscription in a
 * field so onDestroy can cancel it.
 */
package com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingAlertDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.base.uibase.fragment.BaseDialogFragment;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyDel;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilySetting;
import com.evrodor.dingbox.dingbox.net.bean.ResFamily;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilySetting;
import com.evrodor.dingbox.dingbox.setting.DisplayWebFragment;
import com.evrodor.dingbox.view.DingStatusLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FamilyRecordFamilySettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key shared by setData, which stores the member, and initData, which reads it back.
     */
    public static final String RES_FAMILY = "resFamily";
    private ImageView back;
    private TextView title;
    private DingStatusLayout statusLayout;
    private TextView name;
    private DingFamilyApi dingFamilyApi;
    private DingLoaddingDialog dingLoaddingDialog;
    private Subscription delSub;
    private Subscription getNotifySub;
    private Subscription setNotifySub;
    private CheckedTextView familyNotifySwitch;
    private TextView familyDel;
    /**
     * The member currently shown; the delete, get-notify and set-notify paths each check it for
     * null before doing anything.
     */
    private ResFamily resFamily;


    public FamilyRecordFamilySettingFragment() {
        // An empty Bundle is set up front so setData can call putSerializable on getArguments even
        // before the fragment is attached.
        setArguments(new Bundle());
    }

    /**
     * Builds the API client once, on first use, from the application context, so the first call
     * needs an attached activity; later calls reuse the cached instance.
     */
    private DingFamilyApi getDingPersonInfoApi() {
        if (dingFamilyApi == null) {
            dingFamilyApi = new AuthRetrofitFactory(getActivity().getApplicationContext())
                    .create()
                    .create(DingFamilyApi.class);
        }
        return dingFamilyApi;
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_family_set;
    }

    @Override
    public void initViews(View rootView) {
        back = (ImageView) rootView.findViewById(R.id.iv_back);
        title = (TextView) rootView.findViewById(R.id.tv_title);
        statusLayout = (DingStatusLayout) rootView.findViewById(R.id.status_container);
        name = (TextView) rootView.findViewById(R.id.name);
        // One loading dialog is shared by every request: it is shown before each call starts and
        // dismissed when that call ends.
        dingLoaddingDialog = new DingLoaddingDialog();
        familyNotifySwitch = (CheckedTextView) rootView.findViewById(R.id.family_record_notify);
        familyDel = (TextView) rootView.findViewById(R.id.family_del);
        familyNotifySwitch.setOnClickListener(this);
        familyDel.setOnClickListener(this);
        back.setOnClickListener(this);
        statusLayout.checkStatusNoConn(false, 2);

    }

    @Override
    public void initData() {
        // Expects setData to have stored a member before this runs, since the name fields are
        // filled from it straight away.
        resFamily = (ResFamily) getArguments().getSerializable(RES_FAMILY);
        title.setText(resFamily.getProfileName());
        name.setText(resFamily.getProfileName());

        // The switch state is fetched again each time the member is shown or replaced.
        getNotify();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.family_del) {
            //删除
            if (resFamily != null) {
                // Deletion only goes ahead from the dialog's OK button; cancel leaves everything
                // unchanged.
                DingAlertDialog dingAlertDialog = DingAlertDialog.newInstance(true, "删除此人", getString(R.string.ding_cancel), getString(R.string.ding_ok),
                        new DingAlertDialog.DialogListener() {
                            @Override
                            public void onCancleClick(BaseDialogFragment baseDialogFragment) {
                            }

                            @Override
                            public void onOKClick(BaseDialogFragment baseDialogFragment) {
                                // The confirm dialog is closed before the request starts, so only
                                // the loading dialog is visible during the call.
                                baseDialogFragment.finalDismiss();
                                delFamily(resFamily.getMemberUserId());
                            }
                        });
                dingAlertDialog.finalShow(getActivity().getSupportFragmentManager());
            }
        } else if (v.getId() == R.id.family_record_notify) {
            // Asks for the opposite of the current state but does not flip the switch here; it
            // changes only after the server confirms, so a failed call leaves it as it was.
            setNotify(!familyNotifySwitch.isChecked());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each pending request is cancelled so its callbacks do not touch the views or the dialog
        // after the fragment is gone.
        if (delSub != null && !delSub.isUnsubscribed()) {
            delSub.unsubscribe();
        }
        if (getNotifySub != null && !getNotifySub.isUnsubscribed()) {
            getNotifySub.unsubscribe();
        }
        if (setNotifySub != null && !setNotifySub.isUnsubscribed()) {
            setNotifySub.unsubscribe();
        }
    }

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
    public void showBTNotOpen() {

    }

    @Override
    public void showDeviceNoConnect() {

    }

    /**
     * Stores the member in the arguments; if the view already exists, initData runs at once to
     * refresh the name and switch, otherwise the stored value is picked up when initData runs
     * later.
     */
    public void setData(ResFamily resFamilyRequest) {
        getArguments().putSerializable(RES_FAMILY, resFamilyRequest);
        if (getView() != null) {
            initData();
        }
    }

    public void getNotify() {
        if (resFamily != null) {
            dingLoaddingDialog.show(getChildFragmentManager(), dingLoaddingDialog.getClass().getSimpleName());
            // The switch is only set on a successful response, otherwise it keeps its previous
            // state, and onFinally dismisses the loading dialog.
            getNotifySub = getDingPersonInfoApi().getFamilyNotifySet(resFamily.getMemberUserId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<BaseResponse<ResFamilySetting>>() {
                @Override
                public void onNext(BaseResponse<ResFamilySetting> response) {
                    if (response.isSuccess()) {
                        familyNotifySwitch.setChecked(response.getData().isOpenNotification());
                    }
                }

                @Override
                public void onFinally() {
                    dingLoaddingDialog.dismiss();
                }
            });
        }
    }

    public void setNotify(final boolean notify) {
        if (resFamily != null) {
            dingLoaddingDialog.show(getChildFragmentManager(), dingLoaddingDialog.getClass().getSimpleName());
            // The flag is sent as an int: 1 for on, 0 for off, e.g. tapping an unchecked switch
            // gives notify true and sends 1.
            setNotifySub = getDingPersonInfoApi().setFamilyNotifySet(new ReqFamilySetting(resFamily.getMemberUserId(), notify ? 1 : 0)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<BaseResponse<String>>() {
                @Override
                public void onNext(BaseResponse<String> response) {
                    if (response.isSuccess()) {
                        // Uses the requested value, because the response data is only a String and
                        // carries no new state.
                        familyNotifySwitch.setChecked(notify);
                    }
                }

                @Override
                public void onFinally() {
                    dingLoaddingDialog.dismiss();
                }
            });
        }
    }

    public void delFamily(int userId) {
        dingLoaddingDialog.show(getChildFragmentManager(), dingLoaddingDialog.getClass().getSimpleName());
        // onFinally is left empty here, so the dialog is dismissed in onNext and in onError
        // instead, covering both outcomes.
        delSub = getDingPersonInfoApi().delFamilyMember(new ReqFamilyDel(userId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<BaseResponse<String>>() {
            @Override
            public void onNext(BaseResponse<String> response) {
                dingLoaddingDialog.dismiss();
                // pop back to the detail page inclusively
                if (response.isSuccess()) {
                    // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the
                    // DisplayWebFragment entry is removed as well; a failed response leaves this
                    // screen open.
                    getActivity().getSupportFragmentManager().popBackStack(DisplayWebFragment.class.getSimpleName(), 1);
                }
            }

            @Override
            public void onFinally() {
            }

            @Override
            public void onError(Throwable error) {
                super.onError(error);
                dingLoaddingDialog.dismiss();
            }
        });
    }
}
