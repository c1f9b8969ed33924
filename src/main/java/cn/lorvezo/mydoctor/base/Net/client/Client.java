/*
 * Lazily builds the default client once, with double-checked locking. Only the first caller's
 * context reaches the builder; later calls return the same instance and ignore their context.
 */
package cn.lorvezo.mydoctor.base.Net.client;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * 创建client
 *
 * */
public class Client {

    private Client(){

    }

    private static volatile OkHttpClient instance = null;

    public static OkHttpClient getClient(Context context){
        if(instance == null){
            synchronized (Client.class){
                if(instance == null){
                    instance = new BaseOkhttpClientBuilder(context).build();
                }
            }
        }

        return instance;
    }
}
