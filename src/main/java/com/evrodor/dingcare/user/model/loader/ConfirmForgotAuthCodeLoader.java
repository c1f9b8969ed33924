/*
 * Submits the reset-password verification code: the request held from the constructor becomes the
 * body of a POST to user/lost-password, built through the Retrofit instance passed to startService
 * and yielding a Call for a BaseResponse of String.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.ResetPwdSubmitCodeRequest;

import retrofit2.Call;
import retrofit2.Retrofit;

public class ConfirmForgotAuthCodeLoader extends RetrofitModelLoader<BaseResponse<String>> {

	private ResetPwdSubmitCodeRequest mRequestBean;

	public ConfirmForgotAuthCodeLoader(Context context, Retrofit retrofit, ResetPwdSubmitCodeRequest requestBean) {
		super(context, retrofit);
		mRequestBean = requestBean;
	}

	@Override
	public Call< BaseResponse<String>> startService(Retrofit retrofit) {

		// The same user/lost-password path is also used by ForgotForAuthLoader and
		// ReSetPassLoader; the body type is what differs between the three.
		return retrofit.create(UserNetApi.class).reSetSubmitCode(mRequestBean);
	}
}
