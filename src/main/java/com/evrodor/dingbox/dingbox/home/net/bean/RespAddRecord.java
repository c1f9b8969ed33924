/*
 * The response to adding a record, holding medicationStatus and refreshData as integers.
 */
package com.evrodor.dingbox.dingbox.home.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

@NotProguard
public class RespAddRecord {

  public int medicationStatus;
  public int refreshData;
}
