/*
 * Carries one password value for password initialization; it has no @SerializedName, so Gson keys
 * it by the field name passwordEnc.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

/**
 * Description:初始化密码请求
 */
@lombok.Data
@lombok.experimental.Accessors(chain = true)
@NotProguard
public class InitPasswordRequest {
    private String passwordEnc;


}
