/*
 * Checked exception carrying an integer error code, an optional sub-code and an optional cause;
 * the cause is also kept in its own field so printStackTrace can print it a second time after the
 * main trace.
 */
package com.evrodor.dingbox.base.excptionbase;

public class DingException extends Exception {
  private int errorCode;
  /**
   * Stays 0 unless the two-code constructor is used.
   */
  private int subErrorCode;
  private Throwable throwable;

  public DingException(int errorCode) {
    this.errorCode = errorCode;
  }

  public DingException(int errorCode, int subErrorCode) {
    this.errorCode = errorCode;
    this.subErrorCode = subErrorCode;
  }

  public DingException(Throwable throwable, int errorCode) {
    super(throwable);
    this.throwable = throwable;
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getSubErrorCode() {
    return subErrorCode;
  }

  @Override public void printStackTrace() {
    super.printStackTrace();
    if (this.throwable != null) {
      this.throwable.printStackTrace();
    }
  }
}
