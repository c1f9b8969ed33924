/*
 * Logs a user in: the LoginForRequest held from the constructor is posted to user/login by
 * startService. The resulting Call yields a LoginResponse rather than a BaseResponse, the same
 * result type as the reset and update password loaders.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.LoginForRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;

import retrofit2.Call;
import retrofit2.Retrofit;

public class LoginLoader extends RetrofitModelLoader<LoginResponse> {
	private LoginForRequest requestBean;

	public LoginLoader(Context context, Retrofit retrofit, LoginForRequest requestBean) {
		super(context, retrofit);
		this.requestBean = requestBean;
	}

	@Override
	public Call<LoginResponse> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).loginAsync(requestBean);
	}

}
