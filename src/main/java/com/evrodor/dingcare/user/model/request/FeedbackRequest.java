/*
 * Holds one feedback text, which Gson writes under the key "content"; the Lombok setters return
 * the object, so calls can be chained.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

import com.google.gson.annotations.SerializedName;

@lombok.Data
@lombok.experimental.Accessors(chain = true)

@NotProguard
public class FeedbackRequest {

    @SerializedName("content")
    private String content;


}
