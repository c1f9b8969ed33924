/*
 * Requests a registration SMS code and serves as an AuthCodeView loader adapter. The mobile number
 * is held in one RegisterForRequest that setMobile fills, getMobile reads and startService posts
 * to user/register. dealWithWrongCode takes an error code and message; code 2 opens a dialog
 * offering to go to registration or to log in with the same number.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;
import android.support.v4.content.Loader;
import android.view.View;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;
import cn.lorvezo.mydoctor.common.widgets.dialog.ChooseDialog;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.RegisterForRequest;
import com.evrodor.dingcare.user.ui.activity.LoginActivity;
import com.evrodor.dingcare.user.ui.activity.RegisterActivity;
import com.evrodor.dingcare.widgets.AuthCodeView;

import retrofit2.Call;
import retrofit2.Retrofit;

public class RegisterForAuthLoader extends RetrofitModelLoader<BaseResponse<String>> implements AuthCodeView
        .AuthCodeLoaderAdapter {
    private RegisterForRequest registerForRequest = new RegisterForRequest();
    /**
     * Error code checked in dealWithWrongCode: for example errorCode 2 shows the choice dialog,
     * while any other value such as 1 falls to default and does nothing.
     */
    public static final int REGISTERED_USER = 2;
    /**
     * Kept so that getAuthLoader can build a copy with the same Retrofit instance.
     */
    private Retrofit retrofit;

    public RegisterForAuthLoader(Context context, Retrofit retrofit) {
        super(context, retrofit);
        this.retrofit = retrofit;

    }

    @Override
    public Call< BaseResponse<String>> startService(Retrofit retrofit) {
        return retrofit.create(UserNetApi.class).registerAsync(registerForRequest);
    }

    @Override
    public Loader getAuthLoader() {
        RegisterForAuthLoader o = new RegisterForAuthLoader(getContext(),retrofit);
        o.setMobile(registerForRequest.getMobileNum());
        return o;
    }

    @Override
    public String getMobile() {
        return registerForRequest.getMobileNum();
    }

    @Override
    public void setMobile(String mobile) {
        registerForRequest.setMobileNum(mobile);
    }

    @Override
    public void dealWithWrongCode(final Context context, int errorCode, String errorMsg) {
        switch (errorCode) {
            case REGISTERED_USER:
                new ChooseDialog(context).setMessage(errorMsg)
                        .setPositiveButton(context.getString(R.string.go_register), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RegisterActivity.launch(context);
                            }
                        }).setNegativeButton(context.getString(R.string.login), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getMobile is read when the button is tapped, so it passes whatever
                        // number the request holds at that moment.
                        LoginActivity.launch(context, getMobile());
                    }
                }).show();
                break;
            default:
                break;
        }
    }
}
