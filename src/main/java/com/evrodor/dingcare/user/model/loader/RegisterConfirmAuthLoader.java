/*
 * Confirms a registration code: the RegisterConfirmRequest held from the constructor is posted to
 * user/register, the path RegisterForAuthLoader also uses to request the code, and the Call from
 * startService yields a LoginResponse.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.RegisterConfirmRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;

import retrofit2.Call;
import retrofit2.Retrofit;

public class RegisterConfirmAuthLoader extends RetrofitModelLoader<LoginResponse> {
	public RegisterConfirmAuthLoader(Context context, Retrofit retrofit, RegisterConfirmRequest requestBean) {
		super(context, retrofit);
		this.requestBean = requestBean;
	}

	/**
	 * Declared after the constructor but assigned by it; with no initializer here, the declaration
	 * order has no effect.
	 */
	private RegisterConfirmRequest requestBean;


	@Override
	public Call<LoginResponse> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).registerConfirmAsync(requestBean);
	}
}
