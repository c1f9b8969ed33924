/*
 * Two shared constants, first and second, tag plan operations; the private constructor stops other
 * classes from creating more.
 */
package cn.lorvezo.dingbox.ui.plan;

import java.io.Serializable;

/**
 * 计划操作类别
 */

public class PlanOperateCategory implements Serializable {

  private PlanOperateCategory() {
  }

  public static final PlanOperateCategory first = new PlanOperateCategory();
  public static final PlanOperateCategory second = new PlanOperateCategory();

}
