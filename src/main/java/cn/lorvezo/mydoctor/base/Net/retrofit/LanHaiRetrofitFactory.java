/*
 * Builds Retrofit over the shared LanHai client, whose requests carry the LanHai agent and token,
 * against the LanHai API base URL.
 */
package cn.lorvezo.mydoctor.base.Net.retrofit;

import cn.lorvezo.mydoctor.base.Net.client.LanHaiClient;
import cn.lorvezo.mydoctor.base.config.BaseConfig;

import okhttp3.OkHttpClient;

public class LanHaiRetrofitFactory extends AbstractRetrofitFactory {

    @Override
    public OkHttpClient createClient() {
        return LanHaiClient.getClient();
    }

    @Override
    public String getBaseUrl() {
        return BaseConfig.getProvider().getLanHaiAPI();
    }
}
