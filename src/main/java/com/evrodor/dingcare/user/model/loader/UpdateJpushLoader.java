/*
 * Sends this device's push ID to the server: the UpdatePushRegIDRequest held from the constructor
 * is posted to user/device in startService, returning a Call for a BaseResponse of String.
 */
package com.evrodor.dingcare.user.model.loader;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.request.UpdatePushRegIDRequest;

import retrofit2.Call;
import retrofit2.Retrofit;

public class UpdateJpushLoader extends RetrofitModelLoader<BaseResponse<String>> {
	public UpdateJpushLoader(Context context, Retrofit retrofit, UpdatePushRegIDRequest requestBean) {
		super(context, retrofit);
		mRequestBean = requestBean;
	}

	/**
	 * Declared after the constructor but set by it; with no setter, every startService call sends
	 * this same object.
	 */
	private UpdatePushRegIDRequest mRequestBean;

	@Override
	public Call< BaseResponse<String>> startService(Retrofit retrofit) {
		return retrofit.create(UserNetApi.class).updateDeviceMsg(mRequestBean);
	}
}
