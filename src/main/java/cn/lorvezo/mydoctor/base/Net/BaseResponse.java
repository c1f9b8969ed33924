package cn.lorvezo.mydoctor.base.Net;

/**
 * Envelope of every API reply: {"code": int, "msg": String, "data": T}. Code 0 means success.
 */
public class BaseResponse<T> {

    private int code;

    private String msg;

    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
