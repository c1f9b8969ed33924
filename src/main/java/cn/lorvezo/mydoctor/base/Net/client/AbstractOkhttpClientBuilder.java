/*
 * Builds OkHttpClients from the provider's shared client. build derives a builder from that
 * client, lets the subclass add interceptors and a cache, then applies timeouts and builds.
 * Timeouts go last, so they replace whatever the shared client had set.
 */
package cn.lorvezo.mydoctor.base.Net.client;

import cn.lorvezo.mydoctor.base.config.BaseConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class AbstractOkhttpClientBuilder implements IClientBuilder<OkHttpClient>{

    /**
     * Public and mutable, so a change affects only clients built afterwards, not singletons that
     * already exist.
     */
    public static long debugTimeoutMinutes = 3L;

    public static long releaseTimeoutMinutes = 1L;

    /**
     * 构建client
     *
     * */
    public OkHttpClient build() {
        OkHttpClient.Builder builder = createBuilder();
        configureInterceptors(builder);
        configureCache(builder);
        applyTimeouts(builder);
        return builder.build();
    }


    /**
     * 创建builder
     *
     * */
    public OkHttpClient.Builder createBuilder() {
        OkHttpClient client = BaseConfig.getProvider().getOkHttpClient();

        // Fails at once when the provider has no client, since every derived client starts from
        // it.
        if(client == null){
            throw new IllegalArgumentException("使用基类需要配置okHttpClient");
        }

        // newBuilder copies the shared client's settings and interceptors, so interceptors added
        // later run after the copied ones.
        return client.newBuilder();
    }

    /**
     * 配置拦截器
     * */
    public abstract void configureInterceptors(OkHttpClient.Builder builder);


    /**
     * 配置缓存
     * */
    public abstract void configureCache(OkHttpClient.Builder builder);

    /**
     * 配置超时
     * */
    public void applyTimeouts(OkHttpClient.Builder builder) {
        if (BaseConfig.getProvider().isDebug()) {
            // Debug builds get 3 minutes for connect, read and write; release builds get 1.
            builder.connectTimeout(debugTimeoutMinutes, TimeUnit.MINUTES)
                    .readTimeout(debugTimeoutMinutes, TimeUnit.MINUTES)
                    .writeTimeout(debugTimeoutMinutes, TimeUnit.MINUTES);
        } else {
            builder.connectTimeout(releaseTimeoutMinutes, TimeUnit.MINUTES)
                    .readTimeout(releaseTimeoutMinutes, TimeUnit.MINUTES)
                    .writeTimeout(releaseTimeoutMinutes, TimeUnit.MINUTES);
        }
    }
}
