/*
 * Lazily builds one client with the LanHai header agent and token, using double-checked locking on
 * a volatile field; later calls reuse that client.
 */
package cn.lorvezo.mydoctor.base.Net.client;

import okhttp3.OkHttpClient;

public class LanHaiClient {

    private LanHaiClient(){

    }

    private static volatile OkHttpClient instance = null;

    public static OkHttpClient getClient(){
        if(instance == null){
            synchronized (LanHaiClient.class){
                if(instance == null){
                    instance = new LanHaiOkhttpClientBuilder().build();
                }
            }
        }

        return instance;
    }
}
