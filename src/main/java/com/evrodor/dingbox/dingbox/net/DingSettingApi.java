/*
 * Declares the Retrofit endpoints for box settings, firmware version checks and firmware file
 * downloads.
 */
package com.evrodor.dingbox.dingbox.net;

import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqFirmVersionConfig;
import com.evrodor.dingbox.dingbox.net.bean.ReqSettingConfig;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * updateSettingConfig is overloaded to post either settings or firmware-version data to the same
 * path. downloadFile returns the raw ResponseBody, and Retrofit URL-encodes the fileName path
 * value by default.
 */
public interface DingSettingApi {
    /**
     * 设置盒子的配置
     */
    @POST("mbox-setting/update-setting")
    Observable<BaseResponse<String>> updateSettingConfig(@Body ReqSettingConfig setting);

    /**
     * 版本升级检测
     */
    @GET("sdk/version-check")
    Observable<BaseResponse<ResCheckBoxFirmware>> versionCheck(@Query("hwid") String hwid, @Query("firmwareVersion") String firmwareVersion);


    /**
     * 设置盒子的配置
     */
    @POST("mbox-setting/update-setting")
    Observable<BaseResponse<String>> updateSettingConfig(@Body ReqFirmVersionConfig firmVersionConfig);

    /**
     * 下载固件所使用的接口
     */
    @GET("{fileName}")
    Observable<ResponseBody> downloadFile(@Path("fileName") String fileName);

}
