/*
 * Logs the user out with a body-less POST to user/logout; it holds no state of its own, so
 * startService needs only the Retrofit instance it is given.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;

import retrofit2.Call;
import retrofit2.Retrofit;

public class LogoutLoader extends RetrofitModelLoader<BaseResponse<String>> {
	public LogoutLoader(Context context, Retrofit retrofit) {
		super(context, retrofit);
	}

	@Override
	public Call<BaseResponse<String>> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).logoutAsync();
	}
}
