/*
 * Request body that answers a family application, accepting or refusing it by id.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 接收或拒绝申请信息的
 *
 */

public class ReqFamilyApply {
//    1接受2拒绝申请
    @SerializedName("action")
    public int action;
//    申请的时候分配的ID
    @SerializedName("familyApplyId")
    public int familyApplyId;




    /**
     * Sets action 1 and the application id, then returns this instance so it can be passed
     * straight to a call.
     */
    public ReqFamilyApply accept(int applyId) {
        familyApplyId = applyId;
        action = 1;
        return this;
    }

    /**
     * Same as `accept`, but with action 2.
     */
    public ReqFamilyApply refuse(int applyId) {
        familyApplyId = applyId;
        action = 2;
        return this;
    }



}
