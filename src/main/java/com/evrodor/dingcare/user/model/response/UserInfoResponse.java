/*
 * User data returned by the server, with the phone number and user id mapped by Gson.
 * cacheMobileAndId stores the phone number through UserInfoUtils when it is not empty.
 */
package com.evrodor.dingcare.user.model.response;

import android.text.TextUtils;

import cn.lorvezo.mydoctor.common.constants.NotProguard;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.experimental.Accessors;

@NotProguard
@Data
@Accessors(chain = true)
public class UserInfoResponse {
    /**
     * NONE USER
     */
    public static final int NONE_USER = -1;
    @SerializedName(value = "mobilePhone")
    private String mobilePhone;
    /**
     * -1: none user
     */
    @SerializedName(value = "userId")
    private int id = NONE_USER;
    
    public UserInfoResponse() {
    }
    
    public void cacheMobileAndId() {
        if (id != NONE_USER) {
        }
        
        // Null or empty numbers are skipped, so no empty value reaches UserInfoUtils.
        if (!TextUtils.isEmpty(mobilePhone)) {
            UserInfoUtils.setUserMobile(mobilePhone);
        }
        
    }
}
