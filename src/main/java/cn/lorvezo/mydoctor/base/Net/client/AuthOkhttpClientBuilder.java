/*
 * Configures the authenticated client with optional debug logging, then a header interceptor, and
 * no cache changes.
 */
package cn.lorvezo.mydoctor.base.Net.client;

import cn.lorvezo.mydoctor.base.Net.NetworkUtils;
import cn.lorvezo.mydoctor.base.config.BaseConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AuthOkhttpClientBuilder extends AbstractOkhttpClientBuilder {

    @Override
    public void configureInterceptors(OkHttpClient.Builder builder) {
        NetworkUtils.addLoggingInterceptor(builder);

        //add header
        builder.addInterceptor(new Interceptor(){
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Provider values are read on each request, so a new token takes effect without
                // rebuilding the singleton. The logging interceptor was added first, so logged
                // requests lack these headers.
                Request request = chain.request().newBuilder()
                        .addHeader("User-Agent", BaseConfig.getProvider().getHeaderAgent())
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Token",BaseConfig.getProvider().getToken()).build();

                return chain.proceed(request);
            }
        });
    }

    /**
     * Leaves the cache as the shared client had it.
     */
    @Override
    public void configureCache(OkHttpClient.Builder builder) {

    }
}
