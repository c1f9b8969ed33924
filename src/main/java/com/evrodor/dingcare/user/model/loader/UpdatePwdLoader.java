/*
 * Changes the password: the UpdatePasswordRequest held from the constructor is posted to
 * user/update-password, and the Call yields a LoginResponse, the same type that login returns.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.UpdatePasswordRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;

import retrofit2.Call;
import retrofit2.Retrofit;

public class UpdatePwdLoader extends RetrofitModelLoader<LoginResponse> {
	private UpdatePasswordRequest mUpdatePasswordRequest;

	public UpdatePwdLoader(Context context, Retrofit retrofit, UpdatePasswordRequest updatePasswordRequest) {
		super(context, retrofit);
		mUpdatePasswordRequest = updatePasswordRequest;
	}

	@Override
	public Call<LoginResponse> startService(Retrofit retrofit) {
		// Each call creates a fresh UserNetApi proxy from the given Retrofit and returns the Call
		// without executing it.
		return retrofit.create(UserNetApi.class).updatePasswd(mUpdatePasswordRequest);
	}
}
