/*
 * Loader that builds a Retrofit Call through the subclass's startService and runs it
 * synchronously; an IOException goes up to AbstractModelLoader, which records it and delivers
 * null.
 */
package cn.lorvezo.mydoctor.base.task;

import android.content.Context;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 基于Retrofit的异步加载器基类
 */
public abstract class RetrofitModelLoader<TEntity> extends AbstractModelLoader<Response<TEntity>> {

    private Retrofit retrofit;
    private Call<TEntity> call;

    public RetrofitModelLoader(Context context, Retrofit retrofit) {
        super( context );
        this.retrofit = retrofit;
    }

    @Override
    public Response<TEntity> doLoadData() throws IOException {
        call = startService(retrofit);
        // A blocking execute works here because doLoadData runs inside loadInBackground, off the
        // main thread.
        return call.execute();
    }

    public abstract Call<TEntity> startService( Retrofit retrofit );

    @Override
    protected void onStopLoading(){
        super.onStopLoading();
    }
}
