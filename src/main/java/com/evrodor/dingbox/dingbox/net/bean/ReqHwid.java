/*
 * Request body carrying only a box id.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

/**
 * 请求Hwid的Body
 */
@NotProguard
public class ReqHwid {

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        // Colons are removed before storing; null input throws.
        this.hwid = hwid.replace(":", "");
    }

    private String hwid; //simpleBoxAddress

}
