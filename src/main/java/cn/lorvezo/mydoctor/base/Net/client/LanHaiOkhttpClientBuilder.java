/*
 * Configures a client that sends the LanHai user agent, a JSON content type and the token on every
 * request, with debug logging and no cache changes.
 */
package cn.lorvezo.mydoctor.base.Net.client;

import android.util.Log;

import cn.lorvezo.mydoctor.base.Net.NetworkUtils;
import cn.lorvezo.mydoctor.base.config.BaseConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LanHaiOkhttpClientBuilder extends AbstractOkhttpClientBuilder {
    @Override
    public void configureInterceptors(OkHttpClient.Builder builder) {
        NetworkUtils.addLoggingInterceptor(builder);

        //添加头信息
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Logs the agent at error level on every request, whatever the debug flag says.
                Log.e("data", "--" + BaseConfig.getProvider().getLanHaiHeaderAgent());
                // Agent and token are read per request, so provider changes apply without
                // rebuilding the client.
                request = request.newBuilder()
                        .addHeader("User-Agent", BaseConfig.getProvider().getLanHaiHeaderAgent())
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Token",BaseConfig.getProvider().getToken()).build();
                return chain.proceed(request);
            }
        });
    }

    /**
     * Keeps the shared client's cache setting.
     */
    @Override
    public void configureCache(OkHttpClient.Builder builder) {

    }
}
