package com.evrodor.boxble.error;

/**
 * Description: 一些常用的常量定义错误
 */

public class DingError {
    /**
     * 连接失败错误1001
     */
    public static final int CONNECT_ERRORCODE_CONNECTFAIL = 1001;
    /**
     * 断开错误1002
     */
    public static final int CONNECT_ERRORCODE_DISCONNECT = 1002;
    /**
     * 服务没有定义1003
     */
    public static final int CONNECT_ERRORCODE_SERVICENOTFOUND = 1003;
    /**
     * 控制通道没有定义1004
     */
    public static final int CONNECT_ERRORCODE_CHARNOTFOUND = 1004;
}
