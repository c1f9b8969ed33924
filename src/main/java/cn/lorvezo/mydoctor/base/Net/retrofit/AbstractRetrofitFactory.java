/*
 * Builds a Retrofit instance from a subclass's client and base URL, with a Gson converter for
 * bodies and an RxJava call adapter for service return types. Each createRetrofit call makes a new
 * Retrofit, while every shown subclass hands back a shared client.
 */
package cn.lorvezo.mydoctor.base.Net.retrofit;

import cn.lorvezo.mydoctor.base.config.BaseConfig;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class AbstractRetrofitFactory implements IRetrofitCreater{
    private Gson gson;

    public Retrofit createRetrofit(){
        // With no Gson set, the converter uses a default Gson; otherwise it uses the one set.
        if (gson == null) {
            return new Retrofit.Builder()
                    .client(createClient())
                    .baseUrl(BaseConfig.routeUrl(getBaseUrl()))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }

        return new Retrofit.Builder()
                .client(createClient())
                .baseUrl(BaseConfig.routeUrl(getBaseUrl()))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }


    /**
     * 创建okhttpclient
     * */
    public abstract OkHttpClient createClient();

    /**
     * 获取服务器url
     * */
    public abstract String getBaseUrl();
}
