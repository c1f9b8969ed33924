/*
 * Holds the user statistics returned by the statistics endpoint, with plain getters and setters.
 * Three helper methods turn the raw counters into boolean checks for the home screen.
 */
package com.evrodor.dingbox.dingbox.home.net.bean;

import com.evrodor.dingbox.util.dingbox.NotProguard;

@NotProguard
public class UserStatistic {

  // 连续多少天都吃对药了
  public int countOfCorrectDays;
  // 总共多少次服药记录
  public int countOfMrecords;
  // 正确多少次
  public int countOfCorrectMrecords;
  // 本次可能没吃药
  public int countOfLastMissedMrecords;
  // 累计漏服药
  public int countOfMissedMrecords;
  // 是否有提醒 0 没有， 1 有
  public int hasMreminders;
  // 今日服药进度。比如： '0/4'
  public String progressOfTodayMrecords;
  public int mreminderUpdatedTime;

  public int getCountOfCorrectDays() {
    return countOfCorrectDays;
  }

  public int getCountOfCorrectMrecords() {
    return countOfCorrectMrecords;
  }

  public int getCountOfLastMissedMrecords() {
    return countOfLastMissedMrecords;
  }

  public int getCountOfMissedMrecords() {
    return countOfMissedMrecords;
  }

  public int getCountOfMrecords() {
    return countOfMrecords;
  }

  public int getHasMreminders() {
    return hasMreminders;
  }

  public int getMreminderUpdatedTime() {
    return mreminderUpdatedTime;
  }

  public String getProgressOfTodayMrecords() {
    return progressOfTodayMrecords;
  }

  /**
   * True for any nonzero total, so only a count of exactly 0 means there are no records.
   */
  public boolean hasRecords() {
    return countOfMrecords != 0;
  }

  /**
   * True only when the value is exactly 1. Any other value, including 2 or a negative number,
   * counts as having no reminders.
   */
  public boolean hasReminders() {
    return hasMreminders == 1;
  }

  /**
   * True for any positive count of recently missed records. Zero and negative values mean nothing
   * was missed.
   */
  public boolean isLastForgot() {
    return countOfLastMissedMrecords > 0;
  }

  public void setCountOfCorrectDays(int countOfCorrectDays) {
    this.countOfCorrectDays = countOfCorrectDays;
  }

  public void setCountOfCorrectMrecords(int countOfCorrectMrecords) {
    this.countOfCorrectMrecords = countOfCorrectMrecords;
  }

  public void setCountOfLastMissedMrecords(int countOfLastMissedMrecords) {
    this.countOfLastMissedMrecords = countOfLastMissedMrecords;
  }

  public void setCountOfMissedMrecords(int countOfMissedMrecords) {
    this.countOfMissedMrecords = countOfMissedMrecords;
  }

  public void setCountOfMrecords(int countOfMrecords) {
    this.countOfMrecords = countOfMrecords;
  }

  public void setHasMreminders(int hasMreminders) {
    this.hasMreminders = hasMreminders;
  }

  public void setMreminderUpdatedTime(int mreminderUpdatedTime) {
    this.mreminderUpdatedTime = mreminderUpdatedTime;
  }

  public void setProgressOfTodayMrecords(String progressOfTodayMrecords) {
    this.progressOfTodayMrecords = progressOfTodayMrecords;
  }
}
