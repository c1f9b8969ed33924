/*
 * Request body that wraps a list of box descriptions under the `mboxes` key.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 添加盒子后的请求Body
 */

public class ReqBoxsStatus {

    public List<ReqBoxInfo> getMboxes() {
        return mboxes;
    }


    public void setMboxes(List<ReqBoxInfo> mboxes) {
        this.mboxes = mboxes;
    }

    /**
     * The list is stored by reference, so later changes to it show up when the body is serialized.
     */
    @SerializedName("mboxes")
    private List<ReqBoxInfo> mboxes;

}
