package com.evrodor.dingbox.outInterface.outhelper;

/**
 * 盒子连接
 */

public class DingBoxConnectHelper {
}
