/*
 * Gson bean for a page of medicine search results, shaped like the search-history bean:
 * ResMedicineInfo entries and a PageNavi block, read through getters only.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 搜索药品 返回内容.
 */

public class ResSearchResult implements Serializable {
    @SerializedName(value = "pageNavi")
    PageNavi pageNavi;

    @SerializedName(value = "medicines")
    List<ResMedicineInfo> medicines;

    public List<ResMedicineInfo> getMedicines() {
        return medicines;
    }

    public PageNavi getPageNavi() {
        return pageNavi;
    }
}
