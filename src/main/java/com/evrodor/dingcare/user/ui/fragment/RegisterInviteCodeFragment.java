/*
 * Runs the final, optional registration step for an invite code. Skipping calls registerSuccess on
 * RegisterActivity directly. Committing sends the code through a loader and calls registerSuccess
 * only when the response code is 0. A LoadingDialog is shown at loader creation and dismissed in
 * onFinally, whatever the result.
 */
package com.evrodor.dingcare.user.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.fragment.BaseFragment;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.common.widgets.dialog.LoadingDialog;

import com.evrodor.dingcare.BoxApplication;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.CommitInviteCodeLoader;
import com.evrodor.dingcare.user.model.request.UpdateUserRequest;
import com.evrodor.dingcare.user.ui.activity.RegisterActivity;
import com.evrodor.dingcare.utils.TextChangeListener;

import retrofit2.Response;

public class RegisterInviteCodeFragment extends BaseFragment implements View.OnClickListener {

    private TextView invite_code_skip;
    private TextView commit_invite_code;
    private EditText invite_code_et;

    private LoadingDialog loadingDialog;

    LoaderManager.LoaderCallbacks<Response<BaseResponse<String>>> loaderCallbacks;

    public RegisterInviteCodeFragment () {
    }

    @Override
    public int setInflaterId() {
        return R.layout.fragment_register_invite_code;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initListeners();
    }

    @Override
    public void initPageTurnListeners() {

        // Re-enables the skip link, which onClick disables so that repeated taps cannot call
        // registerSuccess more than once.
        invite_code_skip.setEnabled(true);
        invite_code_skip.setOnClickListener(this);
    }

    public void initViews(View container) {
        invite_code_skip = (TextView) container.findViewById(R.id.invite_code_skip);
        commit_invite_code = (TextView) container.findViewById(R.id.commit_invite_code);
        //设置邀请码
        invite_code_et = (EditText) container.findViewById(R.id.invite_code_et);

        loadingDialog = new LoadingDialog(getContext());

        loaderCallbacks = new BaseLoaderCallBack<BaseResponse<String>>(getActivity()) {
            @Override
            public Loader<Response<BaseResponse<String>>> onCreateLoader(int id, Bundle args) {
                // Shown on each commit tap, because restartLoader always creates a new loader.
                loadingDialog.show();
                UpdateUserRequest request = new UpdateUserRequest();
                // The invite code is read from the field when the loader is created.
                request.setInviteCode(invite_code_et.getText().toString());
                CommitInviteCodeLoader phoneNumLoader
                        = new CommitInviteCodeLoader(BoxApplication.getAppContext(),
                        new AuthRetrofitFactory().createRetrofit(), request);
                return phoneNumLoader;
            }

            @Override
            public void onLoadData(BaseResponse<String> response) {
                // A non-zero code gives no feedback beyond dismissing the dialog.
                if (response.getCode() == 0) {
                    ((RegisterActivity)getActivity()).registerSuccess();
                }
            }

            @Override
            public void onFinally() {
               loadingDialog.dismiss();
            }
        };
        setActivityTitle(getString(R.string.register_success));
        // Starts disabled until the text listener sees exactly six characters.
        commit_invite_code.setEnabled(false);
    }
    public void setActivityTitle(String title){
        //更改标题
        RegisterActivity registerActivity
                = (RegisterActivity) getActivity();
        registerActivity.setTitle(title);
    }

    public void initListeners() {
        commit_invite_code.setOnClickListener(this);
        invite_code_et.addTextChangedListener(new TextChangeListener() {
            @Override
            public void changeText(String changedText) {
                // The button is enabled only at length 6, so seven characters disable it again.
                commit_invite_code.setEnabled(changedText.length()==6);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_code_skip:
                invite_code_skip.setEnabled(false);
                ((RegisterActivity)getActivity()).registerSuccess();
                break;
            case R.id.commit_invite_code:
                // Uses the same id, 100, as the earlier steps' LOADER_ID constants, so this
                // replaces any loader left from them.
                getActivity().getSupportLoaderManager().restartLoader(100, null, loaderCallbacks);
                break;
        }
    }
}
