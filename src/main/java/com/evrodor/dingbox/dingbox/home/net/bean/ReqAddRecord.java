/*
 * The request body for adding a medication record. medicationTime is set to the object's creation
 * time in epoch seconds.
 */
package com.evrodor.dingbox.dingbox.home.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

@NotProguard
public class ReqAddRecord {

  // 服药时间。时间戳
  private int medicationTime = (int) (System.currentTimeMillis() / 1000);
}
