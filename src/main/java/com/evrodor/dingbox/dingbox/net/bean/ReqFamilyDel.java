/*
 * Request body that names the member id to delete.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 删除成员时用的
*
 */

public class ReqFamilyDel {

//    想要删除的成员ID
    public ReqFamilyDel(int memberUserId) {
        // The id is fixed at construction; there is no setter.
        this.memberUserId = memberUserId;
    }

    @SerializedName("memberUserId")
    public int memberUserId;


}
