package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every box API reply: {"code": int, "data": T}. Code 0 means success.
 */
@NotProguard
public class BaseResponse<T> {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
