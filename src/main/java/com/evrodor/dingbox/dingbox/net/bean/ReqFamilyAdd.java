/*
 * Request body naming the mobile number of a family member to add.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 添加家庭成员时的提交的Body
 */

public class ReqFamilyAdd {

    public ReqFamilyAdd() {
    }

    /**
     * The no-argument constructor leaves `mobileNum` null.
     */
    public ReqFamilyAdd(String num) {
        mobileNum = num;
    }

    @SerializedName("mobileNum")
    public String mobileNum;



}
