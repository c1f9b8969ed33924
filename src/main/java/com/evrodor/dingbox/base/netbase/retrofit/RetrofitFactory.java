/*
 * Retrofit factory without the token header, backed by OkHttpClientBuilderFactory's client and its
 * optional disk cache; the host is the configured default.
 */
package com.evrodor.dingbox.base.netbase.retrofit;

import android.content.Context;

import com.evrodor.dingbox.base.netbase.okhttp.OkHttpClientBuilderFactory;
import com.evrodor.dingbox.config.DingBoxConfig;

import okhttp3.OkHttpClient;

public class RetrofitFactory extends BaseRetrofitFactory {
  private Context mContext;
  private OkHttpClient okHttpClient;

  public RetrofitFactory(Context mContext) {
    this.mContext = mContext;
  }

  /**
   * Created on first use under a class-wide lock, then reused by each later create() on this
   * instance.
   */
  @Override protected OkHttpClient getClient() {
    if (this.okHttpClient == null) {
      synchronized (RetrofitFactory.class) {
        if (okHttpClient == null) {
          okHttpClient = new OkHttpClientBuilderFactory(this.mContext).create();
        }
      }
    }
    return okHttpClient;
  }

  @Override public String getHost() {
    return DingBoxConfig.HOST;
  }
}
