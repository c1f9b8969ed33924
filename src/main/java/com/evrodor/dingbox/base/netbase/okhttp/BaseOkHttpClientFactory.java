/*
 * Template for building OkHttpClient instances: subclasses provide an application interceptor, a
 * network interceptor and a cache directory, and create() adds whichever of them is present.
 */
package com.evrodor.dingbox.base.netbase.okhttp;

import android.text.TextUtils;

import java.io.File;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public abstract class BaseOkHttpClientFactory {

  public static long TIMEOUT_DEBUG = 60;

  public static final String OK_HTTP_CACHE_FILE_NAME = "OKHttpCache";

  /**
   * 10 * 1024 * 1024 = 10485760 bytes, the maximum size of the disk cache.
   */
  public static final int OK_HTTP_CACHE_SIZE = 10 * 1024 * 1024;//缓存目录设置为 10M

  /**
   * 拦截器
   */
  public abstract Interceptor getInterceptor();

  /**
   * 网络拦截器
   */
  public abstract Interceptor getNetWorkInterceptor();

  /**
   * 网络缓存路径
   */
  public abstract String getNetCachePath();

  /**
   * 生成OkHttpClient
   * 默认不加缓存，需要的话 {@link #getNetCachePath()} 返回路径
   */
  public OkHttpClient create() {
    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
    if (getInterceptor() != null) {
      builder.addInterceptor(getInterceptor());
    }
    if (getNetWorkInterceptor() != null) {
      builder.addNetworkInterceptor(getNetWorkInterceptor());
    }
    // A null or empty path leaves the client without a cache; otherwise the cache lives in an
    // OKHttpCache subfolder of that path.
    if (!TextUtils.isEmpty(getNetCachePath())) {
      File cacheDir = new File(getNetCachePath(), OK_HTTP_CACHE_FILE_NAME);
      builder.cache(new Cache(cacheDir, OK_HTTP_CACHE_SIZE));
    }
    return builder.build();
  }
}
