/*
 * Requests a reset-password SMS code for a mobile number and serves as an AuthCodeView loader
 * adapter. The number lives in one request object owned by this loader: setMobile writes it,
 * getMobile reads it, and startService posts that object to user/lost-password. getAuthLoader
 * hands out a new loader with the same Context, Retrofit and number.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;
import android.support.v4.content.Loader;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.ResetPwdRequestCodeRequest;
import com.evrodor.dingcare.widgets.AuthCodeView;

import retrofit2.Call;
import retrofit2.Retrofit;

public class ForgotForAuthLoader extends RetrofitModelLoader<BaseResponse<String>> implements AuthCodeView
        .AuthCodeLoaderAdapter {
	private ResetPwdRequestCodeRequest resetPwdRequestCodeRequest = new ResetPwdRequestCodeRequest();
	/**
	 * Kept so that getAuthLoader can build its copy with the same Retrofit instance.
	 */
	private Retrofit retrofit;

	public ForgotForAuthLoader(Context context, Retrofit retrofit) {
		super(context, retrofit);
		this.retrofit = retrofit;
	}

	@Override
	public Call< BaseResponse<String>> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).reSetRequestCode(resetPwdRequestCodeRequest);
	}


	@Override
	public Loader getAuthLoader() {
		// A new instance is returned rather than this one, and only the mobile number is carried
		// over into it.
		ForgotForAuthLoader net = new ForgotForAuthLoader(getContext(), retrofit);
		net.setMobile(resetPwdRequestCodeRequest.getMobilePhone());
		return net;
	}

	@Override
	public String getMobile() {
		return resetPwdRequestCodeRequest.getMobilePhone();
	}

	@Override
	public void setMobile(String mobile) {
		resetPwdRequestCodeRequest.setMobilePhone(mobile);
	}

	@Override
	public void dealWithWrongCode(Context context, int errorCode, String errorMsg) {

	}
}
