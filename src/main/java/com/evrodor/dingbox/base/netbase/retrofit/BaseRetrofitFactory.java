/*
 * Assembles a Retrofit instance from a subclass's OkHttp client and host, a Gson JSON converter
 * and an RxJava call adapter, so service interfaces can return Observables.
 */
package com.evrodor.dingbox.base.netbase.retrofit;

import com.evrodor.dingbox.config.DingBoxConfig;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseRetrofitFactory {

  protected abstract OkHttpClient getClient();

  protected abstract String getHost();

  public Retrofit create() {
    return create(null);
  }

  public Retrofit create(Gson gson) {
    GsonConverterFactory gsonConverterFactory;
    // A null Gson, which the no-argument create() passes, falls back to the converter's default
    // Gson.
    if (gson == null) {
      gsonConverterFactory = GsonConverterFactory.create();
    } else {
      gsonConverterFactory = GsonConverterFactory.create(gson);
    }
    return new Retrofit.Builder()
        .client(this.getClient())
        .baseUrl(DingBoxConfig.routeUrl(getHost()))
        .addConverterFactory(gsonConverterFactory)
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .build();
  }
}
