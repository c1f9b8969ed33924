package cn.lorvezo.boxble.error;

/**
 * 错误码
 */
public class DingError {

}
