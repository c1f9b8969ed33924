/*
 * Reminder list response: every reminder plus the server's latest updatedTime, bound by field
 * name.
 */
package com.evrodor.dingbox.dingbox.reminder.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

import java.util.List;

/**
 * 提醒列表接口响应
 */
@NotProguard
public class RespReminderList {

    public List<ReminderNet> mreminders; // 所有提醒列表
    public int updatedTime; // 服务器最新的updatedTime

}
