/*
 * Final step of a forgotten password: the ResetPwdNewPwdRequest held from the constructor is
 * posted to user/lost-password, the same path as the code request and code check, and the Call
 * yields a LoginResponse.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.ResetPwdNewPwdRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;

import retrofit2.Call;
import retrofit2.Retrofit;

public class ReSetPassLoader extends RetrofitModelLoader<LoginResponse> {

	private ResetPwdNewPwdRequest requestBean;

	public ReSetPassLoader(Context context, Retrofit retrofit, ResetPwdNewPwdRequest requestBean) {
		super(context, retrofit);
		this.requestBean = requestBean;
	}

	@Override
	public Call<LoginResponse> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).reSetNewPwd(requestBean);
	}
}
