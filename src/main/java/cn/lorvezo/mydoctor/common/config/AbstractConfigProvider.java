/*
 * Abstract hook that supplies the content provider authority and the intent to start when
 * authorization fails.
 */
package cn.lorvezo.mydoctor.common.config;

import android.content.Intent;

//控制器相关配置
public abstract class AbstractConfigProvider {

    public abstract String getAuthority();

    public abstract Intent AuthIntent();
}
