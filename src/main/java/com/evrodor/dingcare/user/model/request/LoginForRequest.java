/*
 * Login request body that pairs a mobile number with a password value; Gson writes them as
 * mobilePhone and userPasswordEnc, and the Lombok setters chain.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

@lombok.Data
@lombok.experimental.Accessors(chain = true)

@NotProguard
public class LoginForRequest {

    @SerializedName("mobilePhone")
    private String mobilePhone;
    @SerializedName("userPasswordEnc")
    private String userPasswordEnc;


}
