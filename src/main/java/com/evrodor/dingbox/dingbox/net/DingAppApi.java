/*
 * Declares the Retrofit call that fetches promotion pictures as a cold Rx Observable.
 */
package com.evrodor.dingbox.dingbox.net;

import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResCampaignPics;

import retrofit2.http.GET;

import rx.Observable;

/**
 * Nothing is sent until the returned Observable is subscribed.
 */
public interface DingAppApi {
    @GET("promotion/pic")
    Observable<BaseResponse<ResCampaignPics>> getCampaignPics();
}
