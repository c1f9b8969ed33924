/*
 * Sets a first password: the InitPasswordRequest given to the constructor is held and, in
 * startService, posted to user/register/init-password through the supplied Retrofit, producing a
 * Call whose result is a BaseResponse of String.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.InitPasswordRequest;

import retrofit2.Call;
import retrofit2.Retrofit;

public class InitPasswordLoader extends RetrofitModelLoader<BaseResponse<String>> {
	private InitPasswordRequest mRequestBean;

	public InitPasswordLoader(Context context, Retrofit retrofit, InitPasswordRequest requestBean) {
		super(context, retrofit);
		mRequestBean = requestBean;
	}

	@Override
	public Call< BaseResponse<String>> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).initPassword(mRequestBean);
	}
}
