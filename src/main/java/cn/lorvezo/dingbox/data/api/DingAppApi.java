/*
 * Retrofit interface with one GET call that emits the wrapped campaign picture response through an
 * RxJava Observable.
 */
package cn.lorvezo.dingbox.data.api;

import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResCampaignPics;

import retrofit2.http.GET;

import rx.Observable;

public interface DingAppApi {

    @GET("promotion/pic")
    Observable<BaseResponse<ResCampaignPics>> fetchCampaignPics();
}
