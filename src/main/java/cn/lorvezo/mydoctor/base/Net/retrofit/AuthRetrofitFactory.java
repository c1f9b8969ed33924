/*
 * Builds Retrofit over the authenticated singleton client against the main API base URL.
 */
package cn.lorvezo.mydoctor.base.Net.retrofit;

import cn.lorvezo.mydoctor.base.Net.client.AuthClient;
import cn.lorvezo.mydoctor.base.config.BaseConfig;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class AuthRetrofitFactory extends AbstractRetrofitFactory {

    @Override
    public OkHttpClient createClient() {
        return AuthClient.getClient();
    }

    @Override
    public String getBaseUrl() {
        return BaseConfig.getProvider().getBaseAPI();
    }

    /**
     * Delegates to createRetrofit, so each call returns a new Retrofit that shares the same
     * client.
     */
    public Retrofit getRetrofit() {
        return createRetrofit();
    }
}
