/*
 * Pagination flag from a paged response, turned into a yes/no answer about loading more.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 独立模块分页需要用到的类
 */

public class PageNavi implements Serializable {

    // 如果有新的Mediation加入,就是PAGEEND_NO，没有新添加的就加载完成，是PAGEEND_YES

    public static final int PAGEEND_NO = 0;
    public static final int PAGEEND_YES = 1;

    @SerializedName("isLast")
    private int isLast;  // 0, 1

    /**
     * @return true : 表示还有数据需要加载
     * false ： 表示已经没有更多数据了
     */
    public boolean hasMore() {
        // Only 0 means more pages; 1 or any other value ends paging. If the response has no
        // `isLast`, the field stays at the int default 0, so `hasMore` reports more data.
        return isLast == PAGEEND_NO;
    }
}
