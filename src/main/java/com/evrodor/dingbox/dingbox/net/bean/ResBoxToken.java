/*
 * Response that holds a box token and its bind time.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@NotProguard
public  class ResBoxToken implements Serializable {

    public int getBindTime() {
        return bindTime;
    }

    public String getMboxToken() {
        return mboxToken;
    }

    public void setBindTime(int bindTime) {
        this.bindTime = bindTime;
    }

    public void setMboxToken(String mboxToken) {
        this.mboxToken = mboxToken;
    }

    @SerializedName("mboxToken")
    private  String mboxToken;
    /**
     * The bind time is an int, matching the type of the field in `ReqUpdateRemoteBindStatus`.
     */
    @SerializedName("bindTime")
    private  int bindTime;

    @Override
    public String toString() {
        // Prints the token in quotes and the bind time as a number.
        return "ResBoxToken{" +
                "mboxToken='" + mboxToken + '\'' +
                ", bindTime=" + bindTime +
                '}';
    }
}
