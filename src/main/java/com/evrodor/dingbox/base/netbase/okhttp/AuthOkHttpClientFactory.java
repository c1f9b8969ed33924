/*
 * Supplies an OkHttp application interceptor that stamps each outgoing request with a JSON content
 * type, a User-Agent built from the package name, device id and config constants, and the current
 * user token. No network interceptor or disk cache path is given, so the base create() builds a
 * client with this interceptor alone.
 */
package com.evrodor.dingbox.base.netbase.okhttp;

import android.content.Context;

import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthOkHttpClientFactory extends BaseOkHttpClientFactory {

  private static final String TAG = AuthOkHttpClientFactory.class.getSimpleName();
  private Context context;

  public AuthOkHttpClientFactory(Context context) {
    this.context = context;
  }

  @Override public Interceptor getInterceptor() {
    return new Interceptor() {
      @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String userAgent = "DingBox/2;" + context.getPackageName() + DingBoxConfig.APP_HEADER_AGENT_2 + DeviceUtil.getDeviceId(context) + DingBoxConfig.APP_HEADER_AGENT_3;
        Request requestWithHeader = request.newBuilder()
            .header("Content-Type", "application/json")
            .header("User-Agent", userAgent)
            .header("Token", UserInfoUtil.getToken())
            .build();
        return chain.proceed(requestWithHeader);
      }
    };
  }

  @Override public String getNetCachePath() {
    return "";
  }

  @Override public Interceptor getNetWorkInterceptor() {
    return null;
  }
}
