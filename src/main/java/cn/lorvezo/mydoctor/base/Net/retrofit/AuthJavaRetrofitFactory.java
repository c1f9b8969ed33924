/*
 * Reuses the authenticated client and its token header, but targets the Java API base URL.
 */
package cn.lorvezo.mydoctor.base.Net.retrofit;

import cn.lorvezo.mydoctor.base.config.BaseConfig;

public class AuthJavaRetrofitFactory extends AuthRetrofitFactory {

    @Override
    public String getBaseUrl() {
        return BaseConfig.getProvider().getBaseJavaAPI();
    }
}
