/*
 * Retrofit factory whose client comes from AuthOkHttpClientFactory, so every call it builds
 * carries the token header; the host is the configured default.
 */
package com.evrodor.dingbox.base.netbase.retrofit;

import android.content.Context;

import com.evrodor.dingbox.base.netbase.okhttp.AuthOkHttpClientFactory;
import com.evrodor.dingbox.config.DingBoxConfig;

import okhttp3.OkHttpClient;

public class AuthRetrofitFactory extends BaseRetrofitFactory {
  private Context mContext;
  private OkHttpClient okHttpClient;

  public AuthRetrofitFactory(Context mContext) {
    this.mContext = mContext;
  }

  /**
   * Builds the client on first call under a class-wide lock and hands back the same client on
   * later calls to this factory instance.
   */
  @Override public OkHttpClient getClient() {
    if (this.okHttpClient == null) {
      synchronized (AuthRetrofitFactory.class) {
        if (okHttpClient == null) {
          okHttpClient = new AuthOkHttpClientFactory(this.mContext).create();
        }
      }
    }
    return okHttpClient;
  }

  @Override public String getHost() {
    return DingBoxConfig.HOST;
  }
}
