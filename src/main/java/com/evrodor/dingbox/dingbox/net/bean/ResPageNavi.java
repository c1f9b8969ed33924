/*
 * Gson bean holding a single isLast paging flag; the two constants name its values, 1 for the last
 * page and 0 otherwise.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 分页导航

 */
public class ResPageNavi implements Serializable{
    public static final int PAGENAVI_ISLAST = 1; // 最后一页
    public static final int PAGENAVI_NOTLAST = 0; // 不是最后一页
    @SerializedName(value = "isLast")
    private int isLast;

}
