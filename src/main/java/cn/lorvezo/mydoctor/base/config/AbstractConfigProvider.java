/*
 * Abstract settings source for the network layer: base API addresses, a token, header agent
 * strings, a debug flag and a shared OkHttpClient, each supplied by a subclass.
 */
package cn.lorvezo.mydoctor.base.config;

import okhttp3.OkHttpClient;

/**
 * Hosts, headers and the base OkHttpClient for the network layer.
 */
public abstract class AbstractConfigProvider {

    public abstract String getBaseAPI();

    public abstract String getToken();

    public abstract String getHeaderAgent();

    public abstract int getCurrentScience();

    public abstract String getRegisterAttention();

    public abstract boolean isDebug();

    public abstract String getLanHaiAPI();

    public abstract String getLanHaiHeaderAgent();

    public abstract String getBaseJavaAPI();

    public abstract OkHttpClient getOkHttpClient();
}
