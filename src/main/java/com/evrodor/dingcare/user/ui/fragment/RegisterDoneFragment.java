/*
 * Runs the password step of registration: the user types a password twice, and the done button is
 * enabled once both fields are non-empty. On tap, each field is validated by Utils.checkPassword
 * and the two are compared; only then does the loader send the MD5 hash of the password. A
 * progress dialog is shown at loader creation and dismissed through the handler. On code 0, a
 * success toast is shown and RegisterInviteCodeFragment replaces this page without a back stack
 * entry, while the activity's back control is hidden in initViews.
 */
package com.evrodor.dingcare.user.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.lorvezo.mydoctor.base.util.ToastUtils;

import com.evrodor.dingcare.BoxApplication;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.InitPasswordLoader;
import com.evrodor.dingcare.user.model.request.InitPasswordRequest;
import com.evrodor.dingcare.user.ui.activity.RegisterActivity;
import com.evrodor.dingbox.util.dingbox.SecurityUtil;
import com.evrodor.dingcare.utils.TextChangeListener;
import com.evrodor.dingcare.utils.Utils;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;

import retrofit2.Response;

public class RegisterDoneFragment extends BaseFragment implements View.OnClickListener {

    private EditText another_password_et;
    private EditText password_et;
    private TextView register_done;
    /**
     * Same id as the other registration steps, so restarting it replaces the previous step's
     * loader.
     */
    public static final int LOADER_ID = 100;

    private DingCareProgressTipsDialog progressDialog;

    /**
     * Dismisses progressDialog on what == 1; it is triggered from onFinally and from
     * jumpCommitInvite.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressDialog.dismiss();
            }
        }
    };

    LoaderManager.LoaderCallbacks<Response<BaseResponse<String>>> loaderCallbacks;
    /**
     * Only the lengths of the two fields are tracked, for enabling the button; the text itself is
     * read on click.
     */
    int passNum;
    int anoPassNum;

    public RegisterDoneFragment () {
    }

    @Override
    public int setInflaterId() {
        return R.layout.activity_register_done;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initListeners();
    }

    @Override
    public void initPageTurnListeners() {
        
    }

    public void initViews(View container) {
        another_password_et = (EditText) container.findViewById(R.id.another_password_et);
        password_et = (EditText) container.findViewById(R.id.password_et);
        register_done = (TextView) container.findViewById(R.id.register_done);
        progressDialog = DingCareProgressTipsDialog.newInstance(1, getString(R.string.register_done));

        loaderCallbacks = new BaseLoaderCallBack<BaseResponse<String>>(getActivity()) {
            @Override
            public Loader<Response<BaseResponse<String>>> onCreateLoader(int id, Bundle args) {
                progressDialog.finalShow(getFragmentManager());
                InitPasswordRequest request = new InitPasswordRequest();
                // Only the first field is hashed and sent; the second was only used for the
                // equality check in onClick.
                request.setPasswordEnc(SecurityUtil.getMD5(password_et.getText().toString()));
                InitPasswordLoader phoneNumLoader = new InitPasswordLoader(BoxApplication.getAppContext(),
                        new AuthRetrofitFactory().createRetrofit(),request);
                return phoneNumLoader;
            }

            @Override
            public void onLoadData(BaseResponse<String> response) {
                // A non-zero code gives no message here; the dialog is still dismissed in
                // onFinally.
                if (response.getCode() == 0) {
                    jumpCommitInvite();
                }
            }

            @Override
            public void onFinally() {
                handler.sendEmptyMessage(1);
            }
        };

        setActivityTitle(getString(R.string.set_pass));
        ((RegisterActivity) getActivity()).setBackInVisiable();
    }
    public void setActivityTitle(String title){
        //更改标题
        RegisterActivity registerActivity
                = (RegisterActivity) getActivity();
        registerActivity.setTitle(title);
    }


    public void checkAllNotNull() {
        // This only checks that neither field is empty; the password rules and equality are
        // checked on click.
        if (passNum > 0 && anoPassNum > 0) {
            register_done.setEnabled(true);
        } else {
            register_done.setEnabled(false);
        }
    }

    public void initListeners() {

        register_done.setOnClickListener(this);
        password_et.addTextChangedListener(new TextChangeListener() {
            @Override
            public void changeText(String changedText) {
                passNum = changedText.length();
                checkAllNotNull();
            }
        });
        another_password_et.addTextChangedListener(new TextChangeListener() {
            @Override
            public void changeText(String changedText) {
                anoPassNum = changedText.length();
                checkAllNotNull();
            }
        });

        // Runs once at setup, when both counts are 0, so the button starts disabled.
        checkAllNotNull();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_done:
                // Short-circuit evaluation means that if the first field fails, the second is not
                // checked, so at most one rule toast appears. The equality check runs only when
                // both fields pass.
                if ( !checkPassword(password_et) && !checkPassword(another_password_et)) {
                   if (checkSame(password_et, another_password_et)) {
                       startDoneRegister();
                   } else {
                       ToastUtils.getInstance().showMessage(getString(R.string.password_not_same));
                   }
                }
                break;
        }
    }

    /**
     * Returns true on error, which inverts the usual meaning, and shows a toast on that path.
     */
    private boolean checkPassword(EditText et) {
        boolean error = false;
        if (!Utils.checkPassword(et.getText().toString())) {
            error = true;
            ToastUtils.getInstance().showResource(R.string.toast_password_input_error);
            return error;
        }

        return error;
    }

    private boolean checkSame(EditText password, EditText another) {
        // The comparison is exact and case-sensitive.
        return password.getText().toString().equals(another.getText().toString());
    }

    public void startDoneRegister() {
        getActivity().getSupportLoaderManager().
                restartLoader(LOADER_ID, null, loaderCallbacks);
    }

    private void jumpCommitInvite() {
        handler.sendEmptyMessage(1);
        // The new Handler binds to the current thread's looper. Posting defers the toast and the
        // fragment replacement until after the loader callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.getInstance().showMessage(getString(R.string.register_success));
                // Without addToBackStack, Back cannot return to the password page.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new RegisterInviteCodeFragment()).commit();
            }
        });
    }
}
