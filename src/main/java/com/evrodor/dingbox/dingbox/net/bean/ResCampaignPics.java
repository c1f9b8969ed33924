/*
 * Response with two lists of image URLs: one for the unbound state and one for the state with no
 * plan. Either list is null if its key is absent.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResCampaignPics implements Serializable {

    /**
     * Returns the stored list itself, so callers that change it also change this object.
     */
    public List<String> getNoMplanImgUrl() {
        return noMplanImgUrl;
    }

    public List<String> getUnboundImgUrl() {
        return unboundImgUrl;
    }

    public void setNoMplanImgUrl(List<String> noMplanImgUrl) {
        this.noMplanImgUrl = noMplanImgUrl;
    }

    public void setUnboundImgUrl(List<String> unboundImgUrl) {
        this.unboundImgUrl = unboundImgUrl;
    }

    /**
     * Read from the `unboundImgUrl` key.
     */
    @SerializedName("unboundImgUrl")
    private List<String> unboundImgUrl;

    @SerializedName("noMplanImgUrl")
    private List<String> noMplanImgUrl;


    @Override
    public String toString() {
        // Uses `List.toString`, so each list prints in bracketed form, e.g. "[a, b]".
        return "ResCampaignPics{" +
                "unboundImgUrl=" + unboundImgUrl +
                ", noMplanImgUrl=" + noMplanImgUrl +
                '}';
    }
}
