/*
 * Gson bean for one page of medication records: the ReminderRecord list, a ResPageNavi paging
 * marker and an integer update time. Getters and setters expose each field without any
 * transformation.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 获取药品服药记录  返回内容.
 */
public class ResRecords implements Serializable {

    /**
     * Numeric update time kept as a plain int; its units are not interpreted here.
     */
    @SerializedName(value = "mrecordUpdatedTime")
    private int mrecordUpdatedTime;
    /**
     * Paging marker for this page; ResPageNavi itself offers no getter for its flag.
     */
    @SerializedName(value = "pageNavi")
    private ResPageNavi pageNavi;
    @SerializedName(value = "mrecords")
    private List<ReminderRecord> mrecords;

    public int getMrecordUpdatedTime() {
        return mrecordUpdatedTime;
    }

    public void setMrecordUpdatedTime(int mrecordUpdatedTime) {
        this.mrecordUpdatedTime = mrecordUpdatedTime;
    }

    public ResPageNavi getPageNavi() {
        return pageNavi;
    }

    public void setPageNavi(ResPageNavi pageNavi) {
        this.pageNavi = pageNavi;
    }

    public List<ReminderRecord> getMrecords() {
        return mrecords;
    }

    public void setMrecords(List<ReminderRecord> mrecords) {
        this.mrecords = mrecords;
    }

}
