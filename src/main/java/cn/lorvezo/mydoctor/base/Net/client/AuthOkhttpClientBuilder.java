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
        builder.a(new Interceptor(){
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The token is read on every request, so a new token applies without rebuilding
                // the client.
                Request request = chain.request().newBuilder()
                        .b("User-Agent", BaseConfig.getProvider().getHeaderAgent())
                        .b("Content-Type", "application/json")
                        .b("Token",BaseConfig.getProvider().getToken()).build();

                return chain.proceed(request);
            }
        });
    }

    /**
     * Left empty, so this client adds no cache.
     */
    @Override
    public void configureCache(OkHttpClient.Builder builder) {

    }
}
