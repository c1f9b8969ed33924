/*
 * Supplies the Retrofit call that checks the app version for the id given at construction and
 * returns an UpdateResult.
 */
package cn.lorvezo.mydoctor.updater;

import android.content.Context;

import cn.lorvezo.mydoctor.base.task.RetrofitModelLoader;

import retrofit2.Call;
import retrofit2.Retrofit;

public class AppInfoLoader extends RetrofitModelLoader<UpdateResult> {

    private int appId;

    public AppInfoLoader(Context context, Retrofit retrofit, int appId) {
        super(context, retrofit);
        this.appId = appId;
    }

    /**
     * Builds the NetAppInfoApi proxy from the passed Retrofit instance on each call.
     */
    @Override
    public Call<UpdateResult> startService(Retrofit retrofit) {
        return retrofit.create(NetAppInfoApi.class).checkAppVersion(appId);
    }
}
