/*
 * Request body holding one invite code, which Gson writes under the key "inviteCode"; Lombok
 * generates its accessors, and its setters return the object so calls can be chained.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.experimental.Accessors;

@NotProguard
@Data
@Accessors(chain = true)
public class UpdateUserRequest {
    
    @SerializedName(value = "inviteCode")
    private String inviteCode;
    
    public UpdateUserRequest() {
    }
    
}
