/*
 * Builds a reminder record, holding an open time and a type, from a fixed-width string read over
 * BLE, and serializes it with the JSON keys "time" and "type".
 */
package com.evrodor.dingbox.base.database.bean;

import com.evrodor.boxble.utils.BLETools;
import com.evrodor.dingbox.util.dingbox.NotProguard;
import com.google.gson.annotations.SerializedName;

@NotProguard
public class ReminderRecord {
    /**
     * Characters 0-8 of the record hold the open time, characters 8-10 the type.
     */
    public static ReminderRecord decode(String data) {
        // Input shorter than 10 characters makes substring throw StringIndexOutOfBoundsException;
        // characters beyond the tenth are ignored.
        String time = data.substring(0, 8);
        String method = data.substring(8, 10);
        // Each slice goes through BLETools.fromData on its own, so the time and the type are
        // converted separately.
        int openTime = BLETools.fromData(time);
        int type = BLETools.fromData(method);

        ReminderRecord record = new ReminderRecord();
        record.setOpenTime(openTime);
        record.setType(type);
        return record;
    }

    @SerializedName("time")
    private int openTime;

    @SerializedName("type")
    private int type;

    public int getOpenTime() {
        return openTime;
    }

    public int getType() {
        return type;
    }

    public void setOpenTime(int openTime) {
        this.openTime = openTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ReminderRecord{" +
                "openTime=" + openTime +
                ", type=" + type +
                '}';
    }
}
