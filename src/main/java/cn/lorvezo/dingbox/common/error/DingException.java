/*
 * A checked exception carrying an integer code and an optional subCode, which stays 0 when the
 * constructor used does not take one.
 */
package cn.lorvezo.dingbox.common.error;

public class DingException extends Exception {

  private int code;
  private Throwable cause;

  private int subCode;


  public DingException(int code) {
    this.code = code;
  }

  public DingException(int code, int subCode) {
    this.code= code;
    this.subCode = subCode;
  }

  public DingException(Throwable throwable, int code) {
    super(throwable);
    this.cause = throwable;
    this.code= code;
  }

  public int getCode() {
    return code;
  }

  public int getSubCode() {
    return subCode;
  }

  /**
   * After the normal trace, this also prints the stored cause's own trace when a cause was given.
   */
  @Override public void printStackTrace() {
    super.printStackTrace();
    if (cause != null) {
      cause.printStackTrace();
    }
  }
}
