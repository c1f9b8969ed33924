/*
 * Request body for unbinding a box, made of the box id and its box token.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

/**
 * 解除绑定 盒子的请求BODY
 */
@NotProguard
public class ReqUnBindBox {

    public String getHwid() {
        return hwid;
    }

    public String getMboxToken() {
        return mboxToken;
    }

    /**
     * Colons are stripped from the id; null input throws.
     */
    public void setHwid(String hwid) {
        this.hwid = hwid.replace(":", "");
    }

    public void setMboxToken(String mboxToken) {
        this.mboxToken = mboxToken;
    }

    private String hwid;
    private String mboxToken;

}
