/*
 * Server response that adds a feedback id, read by Gson from "feedbackId", to the fields inherited
 * from BaseResponse, and exposes it only through a getter.
 */
package com.evrodor.dingcare.user.model.response;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FeedbackResponse extends BaseResponse implements Serializable {
    
    @Expose
    @SerializedName(value = "feedbackId")
    private int feedbackId;
    
    public int getFeedbackId() {
        return feedbackId;
    }
}
