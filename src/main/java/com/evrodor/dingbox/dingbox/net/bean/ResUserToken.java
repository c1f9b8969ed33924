package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of sdk/achieve-user-token: the user's API token.
 */
@NotProguard
public class ResUserToken {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
