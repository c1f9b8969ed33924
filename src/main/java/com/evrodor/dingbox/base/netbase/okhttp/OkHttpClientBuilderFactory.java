/*
 * Gives the same User-Agent and JSON content-type headers as the authenticated factory but no
 * Token header. It also names the app's external cache directory, when there is one, so the base
 * create() adds a 10 MB disk cache there.
 */
package com.evrodor.dingbox.base.netbase.okhttp;

import android.content.Context;

import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientBuilderFactory extends BaseOkHttpClientFactory {

  private static final String TAG = OkHttpClientBuilderFactory.class.getSimpleName();
  private Context context;

  public OkHttpClientBuilderFactory(Context context) {
    this.context = context;
  }

  @Override public Interceptor getInterceptor() {
    return new Interceptor() {
      @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Rebuilt on every request from the package name, the device id and two config constants.
        String userAgent = "DingBox/2;" + context.getPackageName() + DingBoxConfig.APP_HEADER_AGENT_2 + DeviceUtil.getDeviceId(context) + DingBoxConfig.APP_HEADER_AGENT_3;
        Request requestWithHeader = request.newBuilder()
            .header("User-Agent", userAgent)
            .header("Content-Type", "application/json")
            .build();
        return chain.proceed(requestWithHeader);
      }
    };
  }

  @Override public String getNetCachePath() {
    // getExternalCacheDir() can return null, for example when external storage is unavailable;
    // returning null here makes create() skip the cache.
    return context.getExternalCacheDir() == null ? null : context.getExternalCacheDir().getPath();
  }

  @Override public Interceptor getNetWorkInterceptor() {
    return null;
  }
}
