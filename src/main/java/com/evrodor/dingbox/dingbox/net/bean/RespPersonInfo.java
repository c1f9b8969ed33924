/*
 * Gson bean listing QuietModeUpdateTime entries, each pairing a device hwid with the integer time
 * its setting was last updated.
 */
package com.evrodor.dingbox.dingbox.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取静音信息.
 */
@NotProguard
public class RespPersonInfo {

    @SerializedName(value = "settingUpdatedTime")
    public List<QuietModeUpdateTime> settingUpdatedTime;

    /**
     * One entry per list element; static so Gson can instantiate it without an outer instance.
     */
    public static class QuietModeUpdateTime {
        @SerializedName(value = "hwid")
        public String hwid;
        @SerializedName(value = "updatedTime")
        public int updatedTime;

    }
}
