/*
 * Builds Retrofit over the default cached client against the main API base URL.
 */
package cn.lorvezo.mydoctor.base.Net.retrofit;

import android.content.Context;

import cn.lorvezo.mydoctor.base.Net.client.Client;
import cn.lorvezo.mydoctor.base.activity.BaseApplication;
import cn.lorvezo.mydoctor.base.config.BaseConfig;

import okhttp3.OkHttpClient;

public class BaseRetrofitFactory extends AbstractRetrofitFactory {
    /**
     * Read from the application when the factory is constructed. It only matters if this factory
     * makes the first call that builds the default client.
     */
    private Context context = BaseApplication.getAppContext();

    @Override
    public OkHttpClient createClient() {
        return Client.getClient(context);
    }

    @Override
    public String getBaseUrl() {
        return BaseConfig.getProvider().getBaseAPI();
    }
}
