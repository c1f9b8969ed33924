/*
 * Holds a push registration id; it has no @SerializedName, so Gson writes it under regId.
 */
package com.evrodor.dingcare.user.model.request;

import cn.lorvezo.mydoctor.common.constants.NotProguard;

@lombok.Data
@lombok.experimental.Accessors(chain = true)


@NotProguard
public class UpdatePushRegIDRequest {


    private String regId;


}
