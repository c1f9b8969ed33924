/*
 * A serializable bean for one planned reminder, with planTime given in epoch seconds. It builds
 * display strings from that time and sorts it into past, now or future against the current clock.
 * The date formatters are transient, so readObject rebuilds them after deserialization.
 */
package com.evrodor.dingbox.dingbox.home.net.bean;

import com.evrodor.dingbox.dingbox.net.bean.Medicine;
import com.evrodor.dingbox.util.dingbox.DateUtil;
import com.evrodor.dingbox.util.dingbox.NotProguard;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@NotProguard
public class Reminder implements Serializable {

  /**
   * The status constants and the type constants share values 1 and 2, but they are checked against
   * different fields.
   */
  private static final int UNKNOWN_TYPE = 0;
  private static final int RIGHT_TYPE = 1;
  private static final int FORGOT_TYPE = 2;
  private static final int EVERY_DAY_TYPE = 1;
  private static final int INTERVAL_DAY_TYPE = 2;
  private static final int CUSTOM_DAY_TYPE = 3;

  // 对应medicineStatus
  // 0 未服药，1 正确服药，2 漏服
  public int medicineStatus;
  public List<Medicine> medicines;
  public int mreminderId;
  // 时间戳
  public int planTime;

  // 对应type
  // 预计 1 每天，2 每隔n天，3 自定义日期
  public int type;
  private transient SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  private transient SimpleDateFormat dateFormat = new SimpleDateFormat("M月d号");

  /**
   * Without this method, the transient formatters would be null after deserialization, and
   * getDateStr or getTimeStr would throw.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    timeFormat = new SimpleDateFormat("HH:mm");
    dateFormat = new SimpleDateFormat("M月d号");
  }

  public String getDateStr() {
    if (planTime == 0) {
      return "";
    }
    // planTime is multiplied by 1000L rather than 1000 so the product is a long. For example,
    // 1,500,000,000 × 1000 would overflow an int.
    if (DateUtil.isToday(planTime * 1000L)) {
      return "今天";
    }
    if (DateUtil.isTomorrow(planTime * 1000L)) {
      return "明天";
    }
    // Dates other than today or tomorrow are formatted with the month and day pattern.
    return dateFormat.format(new Date(planTime * 1000L));
  }

  public int getMedicineStatus() {
    return medicineStatus;
  }

  public List<Medicine> getMedicines() {
    return medicines;
  }

  public int getMreminderId() {
    return mreminderId;
  }

  public int getPlanTime() {
    return planTime;
  }

  public String getTimeStr() {
    if (planTime == 0) {
      return "";
    }
    return timeFormat.format(new Date(planTime * 1000L));
  }

  public int getType() {
    return type;
  }

  public String getTypeStr() {
    switch (type) {
      case EVERY_DAY_TYPE:
        return "每天";
      case INTERVAL_DAY_TYPE:
        return "每隔";
      case CUSTOM_DAY_TYPE:
        return "自定义";
      default:
        // Unknown type values fall back to the every-day label.
        return "每天";
    }
  }

  public boolean isCustomDayType() {
    return type == CUSTOM_DAY_TYPE;
  }

  public boolean isEveryDayType() {
    return type == EVERY_DAY_TYPE;
  }

  public boolean isForgot() {
    return medicineStatus == FORGOT_TYPE;
  }

  public boolean isFutureItem() {
    return planTime > new Date().getTime() / 1000;
  }

  public boolean isIntervalDayType() {
    return type == INTERVAL_DAY_TYPE;
  }

  /**
   * Counts as "now" while planTime lies between 1800 seconds ago and the present, inclusive. With
   * current time T, planTime T−1800 is now, T−1801 is past, and T+1 is future, so the three checks
   * do not overlap.
   */
  public boolean isNowItem() {
    return planTime <= new Date().getTime() / 1000 &&
        planTime >= new Date().getTime() / 1000 - 30 * 60;
  }

  public boolean isPastItem() {
    return planTime + 30 * 60 < new Date().getTime() / 1000;
  }

  public boolean isRight() {
    return medicineStatus == RIGHT_TYPE;
  }

  public boolean isUnKnown() {
    return medicineStatus == UNKNOWN_TYPE;
  }

  public void setMedicineStatus(int medicineStatus) {
    this.medicineStatus = medicineStatus;
  }

  public void setMedicines(List<Medicine> medicines) {
    this.medicines = medicines;
  }

  public void setMreminderId(int mreminderId) {
    this.mreminderId = mreminderId;
  }

  public void setPlanTime(int planTime) {
    this.planTime = planTime;
  }

  public void setType(int type) {
    this.type = type;
  }
}
