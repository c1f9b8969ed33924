/*
 * Request body for deleting reminders: a list of server ids that the constructor seeds with one
 * id, plus an action code fixed at 3.
 */
package com.evrodor.dingbox.dingbox.reminder.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒删除请求
 */
@NotProguard
public class ReqReminderDel {

    public List<Integer> mreminderIds = new ArrayList<>();
    public static final int ACTION_DEL = 3;
    private int action = ACTION_DEL; // 操作类型 3 提醒删除

    public ReqReminderDel(int mreminderId) {
        mreminderIds.add(mreminderId);
    }

}
