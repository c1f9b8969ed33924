/*
 * Edits the display name of the current box. initViews opens the keyboard and binds the clear,
 * back and save buttons, and initData fills the field from the stored box. Save trims the text and
 * rejects an empty result with a toast. Otherwise submitName shows a progress dialog, posts the
 * box address and name to the settings API and, on response code 0, writes the nickname to the
 * local database on the background thread. The UI handler then shows done, hides the keyboard,
 * broadcasts a name change and goes back. A failure removes the dialog and shows a toast, and the
 * page stays open for another try.
 */
package cn.lorvezo.dingbox.ui.setting;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.Utils;
import cn.lorvezo.dingbox.data.api.DingSettingApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.request.ReqSettingConfig;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.net.task.BaseSubscriber;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingProgressStatusDialog;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 设置-修改盒子名称页面
 */
public class ModifyBoxNameFragment extends BaseFragment {

    BoxInfo boxInfo;
    private TextView titleView;
    private TextView saveView;
    private ImageView backView;
    private ImageView clearView;
    EditText nameEdit;
    private DingSettingApi settingApi;
    DingProgressStatusDialog progressDialog;

    private void bindListeners() {
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving, because initViews opened it.
                Utils.hideSoftInput(getActivity(), nameEdit);
                ((BaseActivity) getActivity()).goBack();
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = nameEdit.getText().toString().trim();
                // Whitespace-only input trims to an empty string and is rejected here, so no
                // request is sent.
                if (value == null || value.length() <= 0) {
                    DingToast.makeToast(1, getString(R.string.ding_name_not_null), 500).show();
                    return;
                } else {
                    submitName(value);
                }
            }
        });
    }

    private DingSettingApi getSettingApi() {
        if (settingApi == null) {
            settingApi = new AuthRetrofitFactory(getActivity()).createRetrofit().create(DingSettingApi.class);
        }
        return settingApi;
    }

    public static ModifyBoxNameFragment newInstance() {
        ModifyBoxNameFragment fragment = new ModifyBoxNameFragment();
        return fragment;
    }

    private void submitName(final String name) {
        progressDialog = DingProgressStatusDialog.newInstance(1,
            getString(R.string.ding_setting_modifying), getString(R.string.ding_setting_modifyed));
        progressDialog.show(getActivity().getSupportFragmentManager());

        ReqSettingConfig request = new ReqSettingConfig();
        // The server gets the full box address, while the local lookup below uses the compact
        // form.
        request.setHwid(boxInfo.getBoxAddress());
        request.setMboxName(name);

        getSettingApi().updateSetting(request).doOnNext(new Action1<BaseResponse>() {
            @Override
            public void call(BaseResponse response) {
                // Runs before the UI callbacks, so the local nickname changes only after the
                // server returns code 0.
                if (response != null && response.getCode() == 0) {
                    BoxDBController dbController = BoxDBController.getInstance();
                    // The stored binding is found by the compact address and updated in place with
                    // the new nickname.
                    ResBindBox resBindBox = dbController.queryByHwid(boxInfo.getCompactAddress());
                    // The stored nickname is the trimmed name that was sent.
                    resBindBox.setNickname(name);
                    dbController.updateBox(resBindBox);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            new BaseSubscriber() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    // Both failure paths remove the dialog without showing a done state, but this
                    // path uses removeSelf and the other uses a fragment transaction.
                    progressDialog.removeSelf();
                    DingToast.makeToast(1, ModifyBoxNameFragment.this.getString(R.string.ding_setting_modify_fail), 500).show();
                }

                @Override
                public void onFinished() {

                }

                // 把收到的结果交给 handleResponse 处理
                @Override
                public void onNext(Object o) {
                    handleResponse((BaseResponse) o);
                }

                public void handleResponse(BaseResponse response) {
                    if (response != null && response.getCode() == 0) {
                        progressDialog.showDone();
                        Utils.hideSoftInput(getActivity(), nameEdit);
                        // Lets other screens refresh the box name before this page navigates back.
                        getActivity().sendBroadcast(new Intent("lorvezo.intent.action.MODIFY_NAME"));
                        ((BaseActivity) getActivity()).goBack();
                    } else {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
                        DingToast.makeToast(1, ModifyBoxNameFragment.this.getString(R.string.ding_setting_modify_fail), 500).show();
                    }
                }
            });
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_modify_box_name;
    }

    @Override
    public void initViews(View contentView) {
        backView = (ImageView) contentView.findViewById(R.id.iv_back);
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        saveView = (TextView) contentView.findViewById(R.id.tv_next);
        titleView.setText(getString(R.string.ding_modify_name));
        saveView.setText(getString(R.string.ding_save));
        nameEdit = (EditText) contentView.findViewById(R.id.frag_modify_name_et);
        clearView = (ImageView) contentView.findViewById(R.id.frag_modify_clear_iv);

        // Opens the keyboard as the page appears so the name can be edited straight away.
        Utils.showSoftInput2(getActivity(), nameEdit);

        bindListeners();

    }

    @Override
    public void initData() {
        boxInfo = BoxDBController.getInstance().getBoxInfo();
        nameEdit.setText(boxInfo.getBoxName());
        // Puts the cursor at the end of the stored name so typing adds to it.
        nameEdit.setSelection(boxInfo.getBoxName().length());
    }

}
