/*
 * Lazily builds one authenticated client with double-checked locking. volatile makes the finished
 * instance visible to other threads, and every later call returns it.
 */
package cn.lorvezo.mydoctor.base.Net.client;

import okhttp3.OkHttpClient;

public class AuthClient {
    private AuthClient(){
    }

    private static volatile OkHttpClient instance = null;

    public static OkHttpClient getClient (){
        if(instance == null){
            synchronized (AuthClient.class){
                if (instance == null) {
                    instance = new AuthOkhttpClientBuilder().build();
                }
            }
        }
        return instance;
    }

}
