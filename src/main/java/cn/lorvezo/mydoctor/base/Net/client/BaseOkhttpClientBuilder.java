/*
 * Configures the default client with debug logging, a header interceptor that sends no token, and
 * a disk cache in the context's external cache directory.
 */
package cn.lorvezo.mydoctor.base.Net.client;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.NetworkUtils;
import cn.lorvezo.mydoctor.base.config.BaseConfig;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseOkhttpClientBuilder extends AbstractOkhttpClientBuilder {

    /**
     * Read only by configureCache, which runs during build.
     */
    private Context context;

    public BaseOkhttpClientBuilder(Context context) {
        this.context = context;
    }

    /**
     * 配置拦截器
     */
    @Override
    public void configureInterceptors(OkHttpClient.Builder builder) {
        NetworkUtils.addLoggingInterceptor(builder);

        //添加头信息
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // These headers are added after the logging interceptor has already seen the
                // request, so debug logs omit them.
                Request request = chain.request().newBuilder()
                        .addHeader("User-Agent", BaseConfig.getProvider().getHeaderAgent())
                        .addHeader("Content-Type", "application/json").build();
                return chain.proceed(request);
            }
        });
    }

    //配置缓存
    @Override
    public void configureCache(OkHttpClient.Builder builder) {
        File cacheDir = new File(context.getExternalCacheDir(), "OKHttpCache");
        // 10 * 1024 * 1024 = 10,485,760 bytes, the most the cache keeps on disk under OKHttpCache.
        builder.cache(new Cache(cacheDir, 10 * 1024 * 1024));
    }
}
