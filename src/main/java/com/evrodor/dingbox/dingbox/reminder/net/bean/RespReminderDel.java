/*
 * Delete response carrying the server's updated reminder timestamp.
 */
package com.evrodor.dingbox.dingbox.reminder.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

/**
 * 提醒删除响应
 */
@NotProguard
public class RespReminderDel {

    public int mreminderUpdatedTime;  //更新的时间戳
}
