/*
 * Retrofit interface for box settings: posting a settings object, checking firmware by hwid and
 * current version, and fetching a file.
 */
package cn.lorvezo.dingbox.data.api;

import cn.lorvezo.dingbox.data.request.ReqSettingConfig;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResCheckBoxFirmware;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * 设置相关api
 */

public interface DingSettingApi {

    @POST("mbox-setting/update-setting")
    Observable<BaseResponse> updateSetting(@Body ReqSettingConfig setting);

    @GET("sdk/version-check")
    Observable<BaseResponse<ResCheckBoxFirmware>> checkFirmwareVersion(@Query("hwid") String hwid, @Query("firmwareVersion") String firmwareVersion);

    /**
     * Returns the raw body with no BaseResponse wrapper; Retrofit encodes path values by default,
     * so a fileName containing slashes is escaped rather than treated as subfolders.
     */
    @GET("{fileName}")
    Observable<ResponseBody> downloadFile(@Path("fileName") String fileName);
}
