/*
 * Change-password body carrying the old and new password values; Gson writes them as
 * oldPasswordEnc and newPasswordEnc, and the Lombok setters chain.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

/**
 * Description:更改登陆密码
 */

@lombok.Data
@lombok.experimental.Accessors(chain = true)

@NotProguard
public class UpdatePasswordRequest {

    @SerializedName("oldPasswordEnc")
    private String oldPasswordEnc;
    @SerializedName("newPasswordEnc")
    private String newPasswordEnc;


}
