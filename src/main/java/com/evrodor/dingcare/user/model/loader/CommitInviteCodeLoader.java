/*
 * Loader that submits an invite code: the UpdateUserRequest given to the constructor is stored,
 * and startService turns it into the body of a POST to front/register/add-invite-code, whose Call
 * yields a BaseResponse of String.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.UpdateUserRequest;

import retrofit2.Call;
import retrofit2.Retrofit;

public class CommitInviteCodeLoader extends RetrofitModelLoader<BaseResponse<String>> {
	public CommitInviteCodeLoader(Context context, Retrofit retrofit, UpdateUserRequest requestBean) {
		super(context, retrofit);
		mRequestBean = requestBean;
	}

	private UpdateUserRequest mRequestBean;

	@Override
	public Call< BaseResponse<String>> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).updateUserAsync(mRequestBean);
	}
}
