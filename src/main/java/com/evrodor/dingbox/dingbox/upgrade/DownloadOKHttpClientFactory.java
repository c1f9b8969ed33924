/*
 * Configures the download OkHttp client: a disk cache in the external cache folder when one
 * exists, no application interceptor, and a network interceptor that wraps every response body in
 * FileResponseBody so reading it reports progress.
 */
package com.evrodor.dingbox.dingbox.upgrade;

import android.content.Context;

import com.evrodor.dingbox.base.netbase.okhttp.BaseOkHttpClientFactory;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class DownloadOKHttpClientFactory extends BaseOkHttpClientFactory{
    private Context context;

    public DownloadOKHttpClientFactory(Context context) {
        this.context = context;
    }

    @Override
    public String getNetCachePath() {
        // Null when external storage is unavailable.
        return context.getExternalCacheDir() == null ? null : context.getExternalCacheDir().getPath();
    }

    @Override
    public Interceptor getInterceptor() {
        return null;
    }

    @Override
    public Interceptor getNetWorkInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                // Wrap the body so download progress is reported
                return response.newBuilder().body(new FileResponseBody(response)).build();
            }
        };
    }
}
